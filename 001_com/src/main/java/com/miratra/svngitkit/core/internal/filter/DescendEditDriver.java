/*
 * Forwards each add, open and close to the DeltaEditor callback of the same name, using the
 * entry's own path, after asserting that the entry is a directory or a file as each step requires.
 * Add and open return true, and that return value is the only difference from NoDescendEditDriver.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.internal.Log;

/**
 * Edit driver that descends into directory children.
 */
final class DescendEditDriver implements EditDriver {
	DescendEditDriver() {
	}

	public boolean addDir(DeltaEditor tree, EditEntry entry, String copyPath, long revision) {
		Log.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

		// The caller's copyPath and revision pass through unchanged; the entry's own copy-from
		// data is not read.
		tree.addDir(entry.getPath(), copyPath, revision);

		return true;
	}

	public boolean openDir(DeltaEditor tree, EditEntry entry, long revision) {
		Log.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

		tree.openDir(entry.getPath(), revision);

		return true;
	}

	public void closeDir(DeltaEditor editor, EditEntry entry) {
		Log.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

		// DeltaEditor.closeDir takes no path, so the editor itself must know which directory is
		// open.
		editor.closeDir();
	}

	public boolean addFile(DeltaEditor tree, EditEntry entry, String copyPath, long revision) {
		Log.assertTrue(entry.isFile(), entry.getPath() + " is not a file");
		tree.addFile(entry.getPath(), copyPath, revision);
		return true;
	}

	public boolean openFile(DeltaEditor tree, EditEntry entry, long revision) {
		Log.assertTrue(entry.isFile(), entry.getPath() + " is not a file");
		tree.openFile(entry.getPath(), revision);

		return true;
	}

	public void closeFile(DeltaEditor editor, EditEntry entry, String checksum) {
		Log.assertTrue(entry.isFile(), entry.getPath() + " is not a file");
		editor.closeFile(entry.getPath(), checksum);
	}
}
