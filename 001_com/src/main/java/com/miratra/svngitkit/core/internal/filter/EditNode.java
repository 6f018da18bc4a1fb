package com.miratra.svngitkit.core.internal.filter;

/**
 * One changed node of a revision that can replay itself onto a DeltaEditor: visit opens or adds
 * it, closeEntry closes a file with its checksum, finish closes a directory. Nodes compare by path.
 */
public interface EditNode extends Comparable {
	String getPath();

	/**
	 * The copy source path, or null.
	 */
	String getCopySourcePath();

	/**
	 * The copy source revision, or -1.
	 */
	long getCopySourceRevision();

	boolean isFile();

	void setFile(boolean file);

	boolean isDirectory();

	/**
	 * Must run before finish or closeEntry for the same node, since those close what visit opens
	 * or adds.
	 */
	void visit(DeltaEditor editor, long base);

	void finish(DeltaEditor editor);

	void closeEntry(DeltaEditor editor, String checksum);
}
