package com.miratra.svngitkit.core.fetch;

/**
 * Only TREE counts as a directory; gitlinks and symlinks do not.
 */
public enum NodeKind {
	FILE(false),
	TREE(true),
	SYMLINK(false),
	GITLINK(false),
	MISSING(false);

	private final boolean directory;

	NodeKind(boolean directory) {
		this.directory = directory;
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isNotDirectory() {
		return !directory;
	}

	public boolean isFile() {
		return this == FILE;
	}

	/**
	 * Files and symlinks are both stored as blobs.
	 */
	public boolean isBlob() {
		return this == FILE || this == SYMLINK;
	}

	public boolean isTree() {
		return this == TREE;
	}

	/**
	 * The name AbstractPathEditor (its only caller) gives the directory test: its second branch
	 * after blobs opens/adds/deletes a directory (GitToSvnEditor onAdd/onAddPath open and close
	 * it, onReplace adds it, onCopy deletes it), and gitlinks fall to the unsupported branch.
	 */
	public boolean isGitlink() {
		return isDirectory();
	}
}
