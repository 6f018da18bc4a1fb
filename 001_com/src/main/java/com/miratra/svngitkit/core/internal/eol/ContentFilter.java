/*
 * Declares a two-way content conversion. createContent takes a path, extra attribute settings, an
 * input stream with its charset and length, and may return null. openContent yields a stream from
 * a stored byte array.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.internal.ignore.AttrSetting;

import java.io.InputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ContentFilter
{
	@Nullable
	FilterResult createContent(
			@NotNull String path,
			@NotNull List<AttrSetting> extraAttributes,
			@NotNull InputStream inputStream,
			@NotNull String charset,
			long length);

	InputStream openContent(String path, List<AttrSetting> extraAttributes, @NotNull byte[] data);
}
