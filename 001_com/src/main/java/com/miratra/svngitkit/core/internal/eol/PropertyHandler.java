/*
 * Defines the operations a property handler offers during a tree walk: filtering names, reading
 * and staging properties, flushing them for a path, visiting trees, finishing directories,
 * switching activity on and off, clearing state and transforming blob content. PropertyCollector
 * holds a list of these handlers and leaves out any property name one of them accepts, so
 * acceptsProperty decides which names a handler owns.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.internal.filter.BlobContent;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public abstract class PropertyHandler {
	public abstract boolean acceptsProperty(String name);

	public abstract void flushMatching(WorkItem item, String path);

	public abstract Map<String, SVNPropertyValue> readProperties(WorkItem item, String path);

	public abstract PropertyStore getStore(WorkItem item, String path);

	public abstract void visitTree(WorkItem item, String path, boolean recursive);

	public abstract void setProperty(WorkItem item, String path, String name, SVNPropertyValue value);

	public abstract void loadIfMissing(WorkItem item, String path);

	public abstract void reloadProperties(WorkItem item, String path);

	public abstract void finishDirectory(WorkItem item, String path);

	public abstract void setActive(boolean active);

	public abstract void clearState(WorkItem item, String path);

	public abstract BlobContent transformEntry(WorkItem item, String path, BlobContent value);
}
