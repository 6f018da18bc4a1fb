/*
 * Records one held-back editor call together with the arguments needed to repeat it, and replays
 * that call on a given DeltaEditor.
 */
package com.miratra.svngitkit.core.internal.filter;

import org.tmatesoft.svn.core.SVNPropertyValue;

class PendingEdit {
	private final boolean isFile;
	final String path;
	/**
	 * For ADD this holds the copy revision; DeferredEditor stores -1 for property entries.
	 */
	private final long revision;
	final EditKind kind;
	private final String copyFromPath;
	private final String propertyName;
	private final SVNPropertyValue propertyValue;

	public PendingEdit(boolean isFile, String path, long revision, EditKind kind, String copyFromPath, String propertyName,
					   SVNPropertyValue propertyValue) {
		super();
		this.isFile = isFile;
		this.path = path;
		this.revision = revision;
		this.kind = kind;
		this.copyFromPath = copyFromPath;
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}

	/**
	 * Dispatches on kind and isFile. A directory property change carries no path, so it has to be
	 * replayed right after its directory's add, which is the order DeferredEditor queues it in.
	 */
	public void replayTo(DeltaEditor ed) {

		switch (kind) {
			case ADD:
				if (this.isFile) {
					ed.addFile(path, copyFromPath, revision);
				} else {
					ed.addDir(path, copyFromPath, revision);
				}
				break;
			case OPEN:
				if (this.isFile) {
					ed.openFile(path, revision);
				} else {
					ed.openDir(path, revision);
				}
				break;
			case CHANGE_PROPERTY:
				if (this.isFile) {
					ed.changeFileProperty(path, propertyName, propertyValue);
				} else {
					ed.changeDirProperty(propertyName, propertyValue);
				}
				break;
		}
	}
}
