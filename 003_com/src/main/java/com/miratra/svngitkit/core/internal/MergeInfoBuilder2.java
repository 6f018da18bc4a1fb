/*
 * Paths are stored relative to the repository path with a leading slash, and each added range
 * becomes one entry in that path's range list. build turns the lists into a MergeInfo, or null
 * when nothing was added.
 */
package com.miratra.svngitkit.core.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNMergeRangeList;

// Collects revision ranges per path and builds a MergeInfo from them
public class MergeInfoBuilder2 {
	private final String repositoryPath;

	private Map rangesByPath;

	public MergeInfoBuilder2(String repositoryPath) {
		this.repositoryPath = repositoryPath;
		this.rangesByPath = new HashMap();
	}

	public MergeInfoBuilder2 addRevision(String path, long revision) {
		return addRange(path, revision, revision);
	}

	public MergeInfoBuilder2 addRange(String dir, long start, long end) {
		final String path = "/" + PathUtils.relativize(repositoryPath, dir);
		SVNMergeRangeList currentList = (SVNMergeRangeList) rangesByPath.get(path);
		if (currentList == null) {
			// Subversion ranges exclude their start, so the start is stored one lower:
			// addRevision(path, 42) becomes the range (41, 42], meaning revision 42 only.
			currentList = new SVNMergeRangeList(start - 1, end, true);
			rangesByPath.put(path, currentList);
		} else {
			currentList.pushRange(start - 1, end, true);
		}
		return this;
	}

	public MergeInfo build() {
		if (rangesByPath.size() == 0) {
			return null;
		}

		// The builder's own map is changed here: the push order of each list is reversed and then
		// passed through MergeInfoCalculator.mergeRanges. A second build call would therefore
		// reverse lists that were already reversed.
		rangesByPath = reverseRanges(rangesByPath);
		rangesByPath = normalizeRanges(rangesByPath);
		return new MergeInfo(rangesByPath);
	}

	private static Map reverseRanges(Map rangesByPath) {
		for (final Map.Entry entry : (Set<Map.Entry>) rangesByPath.entrySet()) {
			final List list = ((SVNMergeRangeList) entry.getValue()).getRangesAsList();
			Collections.reverse(list);
			entry.setValue(SVNMergeRangeList.fromCollection(list));
		}
		return rangesByPath;
	}

	private Map normalizeRanges(Map rangesByPath) {
		for (final Map.Entry entry : (Set<Map.Entry>) rangesByPath.entrySet()) {
			entry.setValue(MergeInfoCalculator.mergeRanges((SVNMergeRangeList) entry.getValue(), null));
		}
		return rangesByPath;
	}
}
