/*
 * Lets the entry replay itself: add and open call entry.open, close calls entry.close, each after
 * asserting that the entry has the right kind. Every add and open returns true, and the driver's
 * copyPath argument is not used.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.internal.Log;

/**
 * Edit driver that replays directory contents.
 */
final class ReplayEditDriver implements EditDriver {

	ReplayEditDriver() {
	}

	public boolean addDir(DeltaEditor tree, EditEntry entry, String copyPath, long revision) {
		Log.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");
		// An added entry has no base revision, so -1 is passed; opens pass the caller's revision.
		entry.open(tree, -1);
		return true;
	}

	public boolean openDir(DeltaEditor tree, EditEntry entry, long revision) {
		Log.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");
		entry.open(tree, revision);
		return true;
	}

	public void closeDir(DeltaEditor editor, EditEntry entry) {
		Log.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");
		// Directories have no text checksum, so null is passed; closeFile passes the caller's
		// checksum.
		entry.close(editor, null);
	}

	public boolean addFile(DeltaEditor tree, EditEntry entry, String copyPath, long revision) {
		Log.assertTrue(entry.isFile(), entry.getPath() + " is not a file");
		entry.open(tree, -1);
		return true;
	}

	public boolean openFile(DeltaEditor tree, EditEntry entry, long revision) {
		Log.assertTrue(entry.isFile(), entry.getPath() + " is not a file");
		entry.open(tree, revision);
		return true;
	}

	public void closeFile(DeltaEditor editor, EditEntry entry, String checksum) {
		Log.assertTrue(entry.isFile(), entry.getPath() + " is not a file");
		entry.close(editor, checksum);
	}
}
