package com.miratra.svngitkit.core.internal.filter;

/**
 * Single item in revision delta.
 */

public interface EditEntry extends Comparable<EditEntry> {
	String getPath();

	boolean isFile();

	boolean isDirectory();

	String getName();

	long getRevision();

	/**
	 * baseRevision is -1 for entries that are being added.
	 */
	void open(DeltaEditor editor, long baseRevision);

	void close(DeltaEditor editor);

	/**
	 * The checksum may be null, as for directories.
	 */
	void close(DeltaEditor editor, String baseChecksum);

	void setAbsent(boolean absent);
}
