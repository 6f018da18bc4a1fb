package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.editor.ContentStream;

import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * One handler per property family of a PropertiesManager; a name accepted by a handler is left out
 * of the generic collection of the others.
 */
public abstract class PropertyHandler {
	/**
	 * The answer decides which handler a property goes to and keeps it out of the others' generic
	 * collection.
	 */
	public abstract boolean handlesProperty(String name);

	/**
	 * Writes what the handler collected for the directory at path (the directory is done).
	 */
	public abstract void saveDirectory(NodeEntry parent, String path);

	public abstract Map getProperties(NodeEntry node, String path);

	/**
	 * May return null.
	 */
	public abstract PropertySource getPropertyTree(NodeEntry node, String path);

	/**
	 * Called when the walk enters the directory at path.
	 */
	public abstract void loadDirectory(NodeEntry parent, String path, boolean recursive);

	public abstract void putProperty(NodeEntry node, String path, String name, SVNPropertyValue value);

	public abstract void resetDirectory(NodeEntry parent, String path);

	public abstract void removePath(NodeEntry parent, String path);

	public abstract void leaveDirectory(NodeEntry parent, String path);

	public abstract void onFileAdded(NodeEntry parent, String path);

	/**
	 * Returns the stream the caller uses from here on.
	 */
	public abstract ContentStream transformNode(NodeEntry parent, String path, ContentStream contentStream);

	/**
	 * BasePropertyHandler ignores this.
	 */
	public abstract void setDirty(boolean dirty);
}
