/*
 * Holder for the outcome of one filter run: the converted bytes, the attribute settings to add and
 * the filter names to apply. Fields are final, but the array and lists are stored as passed
 * without copying, so the caller and this object share them.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.internal.ignore.AttrSetting;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FilterResult
{
	@NotNull
	private final byte[] content;
	@NotNull
	private final List<AttrSetting> attributes;
	@NotNull
	private final List<String> filterNames;

	public FilterResult(@NotNull byte[] content, @NotNull List<AttrSetting> attributes,
						@NotNull List<String> filterNames)
	{
		this.content = content;
		this.attributes = attributes;
		this.filterNames = filterNames;
	}

	@NotNull
	public byte[] getContent()
	{
		return content;
	}

	@NotNull
	public List<AttrSetting> getAttributes()
	{
		return attributes;
	}

	@NotNull
	public List<String> getFilterNames()
	{
		return filterNames;
	}
}
