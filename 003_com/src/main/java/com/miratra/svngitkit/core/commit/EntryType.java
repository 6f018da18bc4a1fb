/*
 * Kinds of git tree entry, each flagged as a tree (directory) or a blob (file).
 */
package com.miratra.svngitkit.core.commit;

public enum EntryType {
	/**
	 * Only TREE carries true, so SYMLINK, GITLINK and MISSING all report isBlob and isFile as
	 * true.
	 */
	FILE(false), TREE(true), SYMLINK(false), GITLINK(false), MISSING(false);

	private final boolean tree;

	private EntryType(boolean isTree) {
		tree = isTree;
	}

	public boolean isTree() {
		return tree;
	}

	public boolean isBlob() {
		return !tree;
	}

	public boolean isFile() {
		return isBlob();
	}

	public boolean isDirectory() {
		return isTree();
	}
}
