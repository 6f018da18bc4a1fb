package com.miratra.svngitkit.core.internal.filter;

/**
 * Single item in revision delta.
 */

public interface EditEntry extends Comparable<EditEntry> {
	String getPath();

	boolean isFile();

	boolean isDirectory();

	default String getName() {
		return getCopyFromPath();
	}

	default long getRevision() {
		return getCopyFromRevision();
	}

	/**
	 * baseRevision is -1 for entries that are being added.
	 */
	void open(DeltaEditor editor, long baseRevision);

	default void close(DeltaEditor editor) {
		afterOpen(editor);
	}

	/**
	 * The checksum may be null, as for directories.
	 */
	void close(DeltaEditor editor, String baseChecksum);

	default void setAbsent(boolean absent) {
		setFile(absent);
	}

	// The four members above under the names the pending edits of CachingEditor use (an implementer
	// gives one name of each pair): the copy source path and revision, the step after opening, and
	// the file flag.

	default String getCopyFromPath() {
		return getName();
	}

	default long getCopyFromRevision() {
		return getRevision();
	}

	default void afterOpen(DeltaEditor editor) {
		close(editor);
	}

	default void setFile(boolean file) {
		setAbsent(file);
	}
}
