/*
 * Records one node for a later edit drive: its path, whether it is a file or a directory, whether
 * it is added or opened, and an optional copy source. replay issues the matching add or open call
 * on an editor, and close issues the matching close call. Equality, hashing and ordering all use
 * the path alone.
 */
package com.miratra.svngitkit.core.internal.editor;

class PendingEntryImpl implements EditNode {
	private final String path;
	private final String copyPath;
	private final long revision;
	/**
	 * Not final, because setFile can change the node kind after construction, which changes what
	 * replay and close send.
	 */
	private boolean file;
	private final boolean add;


	private PendingEntryImpl(final String path, final boolean file, final boolean add) {
		this.path = path;
		this.file = file;
		this.add = add;
		this.copyPath = null;
		this.revision = -1;
	}

	PendingEntryImpl(final String path, final boolean file, final boolean add, final String copyPath, final long revision) {
		this.path = path;
		this.file = file;
		this.add = add;
		this.copyPath = copyPath;
		this.revision = revision;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public boolean isDirectory() {
		return !file;
	}

	@Override
	public boolean isFile() {
		return file;
	}

	@Override
	public String getCopySourcePath() {
		return copyPath;
	}

	@Override
	public long getCopySourceRevision() {
		return revision;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PendingEntryImpl entry = (PendingEntryImpl)o;
		// Only the path takes part, so entries with the same path are equal whatever their kind or
		// flags.
		if (!path.equals(entry.path)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return (add ? "add" : "open") + (file ? " file " : " dir ") + path;
	}

	@Override
	public int compareTo(final Object object) {
		EditNode theOther = (EditNode)object;
		return compareByPath(theOther);
	}

	/**
	 * Plain String order on paths, so "a" precedes "a/b" and a parent comes before its children; a
	 * null other sorts before this entry.
	 */
	public int compareByPath(final EditNode theOther) {
		if (theOther == null) {
			return 1;
		}
		return path.compareTo(theOther.getPath());
	}

	@Override
	public void replay(final SvnEditor editor, final long baseRevision) {
		// Adds pass the stored copy source path and revision, while opens ignore them and use
		// baseRevision, which OrderedEditor passes as -1.
		if (file) {
			if (add) {
				editor.addFile(path, copyPath, revision);
			} else {
				editor.openFile(path, baseRevision);
			}
		} else if (add) {
			editor.addDir(path, copyPath, revision);
		} else {
			editor.openDir(path, baseRevision);
		}
	}

	@Override
	public void finish(final SvnEditor editor) {
	}

	@Override
	public void close(final SvnEditor editor, final String textChecksum) {
		// Files close with the given checksum, which OrderedEditor passes as null, while
		// directories close the innermost open directory on the editor.
		if (file) {
			editor.closeFile(path, textChecksum);
		} else {
			editor.closeDir();
		}
	}


	@Override
	public void setFile(final boolean file) {
		this.file = file;
	}
}
