package com.miratra.svngitkit.core.internal.filter;

import java.util.ArrayList;
import java.util.List;

import com.miratra.svngitkit.core.fetch.CommitId;

/**
 * Merger that puts both the node and the copy source before the children.
 */
final class BothNodesMerger implements ListMerger {
	BothNodesMerger() {
	}

	public List<CommitId> mergeChildren(
			CommitId node,
			CommitId copySource,
			List<CommitId> children) {
		// A new list is built so the caller's children list is never changed.
		final List<CommitId> result = new ArrayList<>();

		// Order is the node, then the copy source, then the children; null values are skipped.
		if (node != null) {
			result.add(node);
		}
		if (copySource != null) {
			result.add(copySource);
		}

		result.addAll(children);
		return result;
	}
}
