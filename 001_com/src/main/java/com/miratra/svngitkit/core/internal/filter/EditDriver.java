/*
 * Strategy for pushing one EditEntry step into a DeltaEditor; the interface offers three shared
 * instances that keep no state.
 */
package com.miratra.svngitkit.core.internal.filter;

/**
 * Driver for replaying revision delta into an editor.
 */

public interface EditDriver {
	/**
	 * NO_DESCEND returns false from every add and open, while DESCEND and REPLAY return true.
	 */
	EditDriver NO_DESCEND = new NoDescendEditDriver();
	EditDriver DESCEND = new DescendEditDriver();
	EditDriver REPLAY = new ReplayEditDriver();

	boolean addDir(DeltaEditor tree, EditEntry node, String copyPath, long revision);

	boolean openDir(DeltaEditor tree, EditEntry entry, long revision);

	void closeDir(DeltaEditor editor, EditEntry entry);

	boolean addFile(DeltaEditor tree, EditEntry entry, String copyPath, long revision);

	boolean openFile(DeltaEditor tree, EditEntry entry, long revision);

	void closeFile(DeltaEditor editor, EditEntry entry, String checksum);
}
