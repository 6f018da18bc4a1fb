/*
 * Wraps an input stream so that every byte read through it is also fed to an EolDetector, letting
 * a caller pass content along and afterwards ask which line endings it held. Reads delegate to the
 * source stream. The first query ends the detector's scan, so all reading must finish before
 * hasEol, isMixed or detectEol is called.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.internal.eol2.EolStyle;

import java.io.IOException;
import java.io.InputStream;

public class EolDetectingInputStream extends InputStream {
	private final InputStream source;
	private final EolDetector detector;

	public EolDetectingInputStream(final InputStream source) {
		this.source = source;
		this.detector = new EolDetector();
	}

	@Override
	public int read() throws IOException {
		final byte[] buffer = new byte[1];
		final int count = read(buffer, 0, buffer.length);
		// The single-byte read goes through the bulk read so that this byte is fed to the detector
		// too. Masking with 0xFF turns a byte of -1 into 255, which keeps it apart from the -1
		// end-of-stream result.
		return count > 0 ? buffer[0] & 0xFF : -1;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		final int count = source.read(b, off, len);
		// Only the bytes actually read are fed, and an end-of-stream result of -1 feeds nothing.
		if (count > 0) {
			detector.feed(b, off, count);
		}
		return count;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	public boolean hasEol() {
		return detector.hasEol();
	}

	public boolean isMixed() {
		return detector.isMixed();
	}

	public EolStyle detectEol() {
		return detector.detectEol();
	}
}
