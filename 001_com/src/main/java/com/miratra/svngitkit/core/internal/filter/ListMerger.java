package com.miratra.svngitkit.core.internal.filter;

import java.util.List;

import com.miratra.svngitkit.core.fetch.CommitId;

/**
 * Strategy for merging child entries.
 */

public interface ListMerger {
	/**
	 * Shared stateless merger instances.
	 */
	ListMerger SINGLE = new SingleNodeMerger();
	ListMerger BOTH = new BothNodesMerger();

	/**
	 * The two mergers under the names the commit editors use: with merge-info commits (reverse
	 * order) both the node and the copy source become parents, otherwise one of them.
	 */
	ListMerger MERGE_INFO = BOTH;
	ListMerger REVERSED = BOTH;
	ListMerger DEFAULT = SINGLE;
	ListMerger FORWARD = SINGLE;

	/**
	 * Returns a new list; node and copySource may be null, and children must not be null.
	 */
	List<CommitId> mergeChildren(CommitId node, CommitId copySource, List<CommitId> children);

	default List<CommitId> merge(CommitId node, CommitId copySource, List<CommitId> children) {
		return mergeChildren(node, copySource, children);
	}
}
