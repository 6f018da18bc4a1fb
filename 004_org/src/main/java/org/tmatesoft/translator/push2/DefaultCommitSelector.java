/*
 * Chooses one tail node from a candidate set. accept rejects saturated nodes. select skips
 * candidates with parents that still matter and reduces the rest pairwise by ratings and commit
 * time.
 */
package org.tmatesoft.translator.push2;

import com.miratra.svngitkit.core.internal.Log;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.branch.TailNode;

public class DefaultCommitSelector implements CommitSelector {

	@Override
	public boolean accept(TailNode node) {
		if (node.isSaturated()) {
			return false;
		}
		return true;
	}

	@Override
	@NotNull
	public TailNode select(Set<TailNode> candidates) {
		// An empty set fails here. A non-empty set with no eligible candidate fails at the final
		// assertNotNull.
		Log.assertTrue(!candidates.isEmpty());
		TailNode best = null;
		for (TailNode candidate : candidates) {
			if (!candidate.hasOnlyIgnoredParents()) {
				continue;
			}
			if (best == null) {
				best = candidate;
				continue;
			}
			// Pairwise reduction in set iteration order. preferred keeps the current best on a
			// full tie, so the order decides among equal nodes.
			best = preferred(best, candidate);
		}
		return Log.assertNotNull(best);
	}

	// compares total rating, then primary rating, then ancestor rating, then commit time; the first node wins ties
	private TailNode preferred(TailNode first, TailNode second) {
		if (first.getTotalRating() > second.getTotalRating()) {
			return first;
		}
		if (first.getTotalRating() < second.getTotalRating()) {
			return second;
		}
		if (first.getPrimaryRating() > second.getPrimaryRating()) {
			return first;
		}
		if (first.getPrimaryRating() < second.getPrimaryRating()) {
			return second;
		}
		if (first.getAncestorRating() > second.getAncestorRating()) {
			return first;
		}
		if (first.getAncestorRating() < second.getAncestorRating()) {
			return second;
		}
		// When the three ratings are equal, the later commit time wins.
		if (first.getGraph().getCommitTime() > second.getGraph().getCommitTime()) {
			return first;
		}
		if (first.getGraph().getCommitTime() < second.getGraph().getCommitTime()) {
			return second;
		}
		return first;
	}
}
