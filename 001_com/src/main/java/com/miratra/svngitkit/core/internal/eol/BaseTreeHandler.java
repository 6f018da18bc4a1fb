/*
 * Gives PropertyHandler subclasses empty default callbacks, so a subclass overrides only what it
 * uses. Five of them are final and cannot be replaced, while visitTree and clearState stay open
 * for overriding, as SymlinkHandler does.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.internal.filter.BlobContent;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

public abstract class BaseTreeHandler extends PropertyHandler
{
	@Override
	public final void loadIfMissing(WorkItem item, String path)
	{

	}

	@Override
	public final void reloadProperties(WorkItem item, String path)
	{

	}

	@Override
	public void visitTree(WorkItem item, String path, boolean recursive)
	{

	}

	@Override
	public final void finishDirectory(WorkItem item, String path)
	{

	}

	@Override
	public final void setActive(boolean active)
	{

	}

	@Override
	public void clearState(WorkItem item, String path)
	{

	}

	/**
	 * Hands back the same content object, so every entry passes through unmodified.
	 */
	@Override
	public final BlobContent transformEntry(WorkItem item, String path, BlobContent content)
	{
		// Do nothing
		return content;
	}
}
