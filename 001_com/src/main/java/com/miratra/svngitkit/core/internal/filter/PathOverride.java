package com.miratra.svngitkit.core.internal.filter;

/**
 * A directory of a PrefixedEditor's prefix that opens itself on the delegate in its own way,
 * instead of the plain openDir the editor uses for the other prefix directories.
 */
public interface PathOverride {
	/**
	 * The prefix segment this override stands for.
	 */
	String getPath();

	/**
	 * Called in place of openDir for this segment; revision is the one openDir would otherwise
	 * get.
	 */
	void open(DeltaEditor delegate, long revision);
}
