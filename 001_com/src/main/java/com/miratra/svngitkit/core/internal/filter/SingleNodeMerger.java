package com.miratra.svngitkit.core.internal.filter;

import java.util.ArrayList;
import java.util.List;

import com.miratra.svngitkit.core.fetch.CommitId;

/**
 * Merger that puts the copy source, or else the node, before the children.
 */
final class SingleNodeMerger implements ListMerger {
	SingleNodeMerger() {
	}

	public List<CommitId> mergeChildren(
			CommitId node,
			CommitId copySource,
			List<CommitId> children) {
		// A new list is built so the caller's children list is never changed.
		final List<CommitId> result = new ArrayList<>();

		// The copy source takes precedence, so the node is dropped whenever both exist.
		if (copySource != null) {
			result.add(copySource);
		} else if (node != null) {
			result.add(node);
		}

		result.addAll(children);
		return result;
	}
}
