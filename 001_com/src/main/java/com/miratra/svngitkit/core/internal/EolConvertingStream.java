package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.internal.eol2.EolStyle;

import java.io.FilterInputStream;
import java.io.InputStream;

import org.eclipse.jgit.util.io.AutoCRLFInputStream;
import org.eclipse.jgit.util.io.AutoLFInputStream;
import org.jetbrains.annotations.NotNull;

/**
 * Reads a stream with its line ends converted to the given style: LF turns CRLF into LF, CRLF
 * turns lone LF into CRLF. Any other style leaves the content as it is. Binary content is never
 * converted.
 */
public class EolConvertingStream extends FilterInputStream {

	public EolConvertingStream(@NotNull InputStream in, @NotNull EolStyle style) {
		// The style is chosen once, at construction.
		super(convert(in, style));
	}

	@NotNull
	private static InputStream convert(@NotNull InputStream in, @NotNull EolStyle style) {
		if (style == EolStyle.LF) {
			// The true flag turns on binary detection, which leaves binary content unconverted.
			return new AutoLFInputStream(in, true);
		}
		if (style == EolStyle.CRLF) {
			return new AutoCRLFInputStream(in, true);
		}
		// Styles other than LF and CRLF get the stream itself, unwrapped.
		return in;
	}
}
