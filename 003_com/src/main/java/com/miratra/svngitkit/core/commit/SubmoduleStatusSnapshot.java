/*
 * Holds the result of one status load for the svn submodule file: a conflict flag, the records
 * parsed from the work tree, and the records parsed from the index at stages 0 to 3 (merged, base,
 * ours and theirs). The constructor stores null lists as empty lists and wraps the others as
 * unmodifiable views. getActiveEntries picks the list that callers should act on.
 */
package com.miratra.svngitkit.core.commit;

import java.util.Collections;
import java.util.List;

public class SubmoduleStatusSnapshot {

	/**
	 * Stands for "nothing loaded": it is not conflicted and every list is empty.
	 */
	public static final SubmoduleStatusSnapshot EMPTY = new SubmoduleStatusSnapshot(false, null, null, null, null, null);

	private final List<SubmoduleEntry> entries;
	private final List<SubmoduleEntry> mergedEntries;
	private final List<SubmoduleEntry> baseEntries;
	private final List<SubmoduleEntry> oursEntries;
	private final List<SubmoduleEntry> theirsEntries;

	private final boolean conflicted;

	public SubmoduleStatusSnapshot(final boolean conflicted, final List<SubmoduleEntry> entries, final List<SubmoduleEntry> mergedEntries,
		final List<SubmoduleEntry> baseEntries, final List<SubmoduleEntry> oursEntries, final List<SubmoduleEntry> theirsEntries) {
		this.conflicted = conflicted;
		this.entries = copyOrEmpty(entries);
		this.mergedEntries = copyOrEmpty(mergedEntries);
		this.baseEntries = copyOrEmpty(baseEntries);
		this.oursEntries = copyOrEmpty(oursEntries);
		this.theirsEntries = copyOrEmpty(theirsEntries);
	}

	public List<SubmoduleEntry> getEntries() {
		return entries;
	}

	public List<SubmoduleEntry> getMergedEntries() {
		return mergedEntries;
	}

	public List<SubmoduleEntry> getBaseEntries() {
		return baseEntries;
	}

	public List<SubmoduleEntry> getOursEntries() {
		return oursEntries;
	}

	public List<SubmoduleEntry> getTheirsEntries() {
		return theirsEntries;
	}

	public boolean isConflicted() {
		return conflicted;
	}

	/**
	 * Return either the work tree entries or "ours" entries depending on
	 * whether the submodule file is conflicted.
	 *
	 * @return Work tree entries - if not conflicted, "ours" entries - otherwise.
	 */
	public List<SubmoduleEntry> getActiveEntries() {
		// Example: when the work-tree file has conflict markers, the stage-2 index records are
		// returned; StatusLoader also marks a missing file as conflicted.
		return !isConflicted() ? getEntries() : getOursEntries();
	}

	private static List<SubmoduleEntry> copyOrEmpty(List<SubmoduleEntry> source) {
		// The list is wrapped rather than copied, so later changes to the list passed in show
		// through the read-only view.
		return source == null ? Collections.<SubmoduleEntry> emptyList() : Collections.unmodifiableList(source);
	}
}
