/*
 * Forwards each add, open and close to the DeltaEditor callback of the same name with the entry's
 * path, after asserting that the entry is a directory or a file as required. Every add and open
 * returns false, and that return value is the only difference from DescendEditDriver.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.internal.Log;

/**
 * Edit driver that skips directory descendants.
 */
final class NoDescendEditDriver implements EditDriver {
	NoDescendEditDriver() {
	}

	public boolean addDir(DeltaEditor tree, EditEntry entry, String copyPath, long revision) {
		Log.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

		tree.addDir(entry.getPath(), copyPath, revision);

		// The directory is still added on the editor; only the returned flag differs.
		return false;
	}

	public boolean openDir(DeltaEditor tree, EditEntry entry, long revision) {
		Log.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

		tree.openDir(entry.getPath(), revision);

		return false;
	}

	public void closeDir(DeltaEditor editor, EditEntry entry) {
		Log.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

		// Close still reaches the editor, so every add or open must be matched by a close.
		editor.closeDir();
	}

	public boolean addFile(DeltaEditor tree, EditEntry entry, String copyPath, long revision) {
		Log.assertTrue(entry.isFile(), entry.getPath() + " is not a file");

		tree.addFile(entry.getPath(), copyPath, revision);

		return false;
	}

	public boolean openFile(DeltaEditor tree, EditEntry entry, long revision) {
		Log.assertTrue(entry.isFile(), entry.getPath() + " is not a file");
		tree.openFile(entry.getPath(), revision);
		return false;

	}

	public void closeFile(DeltaEditor editor, EditEntry entry, String checksum) {
		Log.assertTrue(entry.isFile(), entry.getPath() + " is not a file");

		editor.closeFile(entry.getPath(), checksum);
	}
}
