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
	 * Returns a new list; node and copySource may be null, and children must not be null.
	 */
	List<CommitId> mergeChildren(CommitId node, CommitId copySource, List<CommitId> children);
}
