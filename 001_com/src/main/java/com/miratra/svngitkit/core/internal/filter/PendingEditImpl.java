/*
 * Describes one held directory or file edit by its path, whether it is added or opened, and an
 * optional copy source, and replays it on a DeltaEditor. open issues the matching add or open
 * call, and close issues the matching closeFile or closeDir.
 */
package com.miratra.svngitkit.core.internal.filter;

class PendingEditImpl implements EditEntry {

	private final String path;
	private boolean file;
	private final boolean add;
	private final String copyFromPath;
	private final long copyFromRevision;

	private PendingEditImpl(String path, boolean file, boolean add) {
		this.path = path;
		this.file = file;
		this.add = add;
		this.copyFromPath = null;
		this.copyFromRevision = -1;
	}

	PendingEditImpl(String path, boolean file, boolean add, String copyFromPath, long copyFromRevision) {
		this.path = path;
		this.file = file;
		this.add = add;
		this.copyFromPath = copyFromPath;
		this.copyFromRevision = copyFromRevision;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public boolean isFile() {
		return file;
	}

	@Override
	public boolean isDirectory() {
		return !file;
	}

	@Override
	public String getCopyFromPath() {
		return copyFromPath;
	}

	@Override
	public long getCopyFromRevision() {
		return copyFromRevision;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		PendingEditImpl that = (PendingEditImpl) o;

		if (!path.equals(that.path)) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		// For example "add file a/b" or "open dir a".
		return (add ? "add" : "open") + (file ? " file " : " dir ") + path;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public void open(DeltaEditor editor, long revision) {
		if (file) {
			if (add) {
				editor.addFile(path, copyFromPath, copyFromRevision);
			} else {
				editor.openFile(path, revision);
			}
		} else {
			if (add) {
				editor.addDir(path, copyFromPath, copyFromRevision);
			} else {
				editor.openDir(path, revision);
			}
		}
	}

	@Override
	public void afterOpen(DeltaEditor editor) {
	}

	@Override
	public void close(DeltaEditor editor, String checksum) {
		// The checksum is used only when closing a file.
		if (file) {
			editor.closeFile(path, checksum);
		} else {
			editor.closeDir();
		}
	}

	@Override
	public void setFile(boolean file) {
		this.file = file;
	}

	public int compareByPath(EditEntry o) {
		// A null entry sorts before this one.
		if (o == null) return 1;
		return path.compareTo(o.getPath());
	}

	@Override
	public int compareTo(EditEntry o) {
		return compareByPath(o);
	}
}
