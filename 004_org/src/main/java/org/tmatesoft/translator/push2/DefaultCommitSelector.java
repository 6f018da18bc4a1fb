package org.tmatesoft.translator.push2;

import com.miratra.svngitkit.core.internal.Log;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.branch.TailNode;

/**
 * Excludes marked nodes and picks the best candidate among those whose parents are all ignored.
 */
public class DefaultCommitSelector implements CommitSelector {

	@Override
	public boolean isAcceptable(TailNode node) {
		if (node.isExcluded()) {
			return false;
		}
		return true;
	}

	@Override
	@NotNull
	public TailNode select(Set<TailNode> candidates) {
		// Callers must pass a non-empty set, and at least one candidate must have only ignored
		// parents, or the final assertion fails.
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
			// Ties keep the earlier candidate, so the result depends on the set's iteration order.
			best = preferred(best, candidate);
		}
		return Log.assertNotNull(best);
	}

	// compares priority, then score, then weight, then commit time; the first node wins ties
	private TailNode preferred(TailNode first, TailNode second) {
		if (first.getPriority() > second.getPriority()) {
			return first;
		}
		if (first.getPriority() < second.getPriority()) {
			return second;
		}
		if (first.getScore() > second.getScore()) {
			return first;
		}
		if (first.getScore() < second.getScore()) {
			return second;
		}
		if (first.getWeight() > second.getWeight()) {
			return first;
		}
		if (first.getWeight() < second.getWeight()) {
			return second;
		}
		// When priority, score and weight are equal, the later commit time wins.
		if (first.getGraph().getCommitTime() > second.getGraph().getCommitTime()) {
			return first;
		}
		if (first.getGraph().getCommitTime() < second.getGraph().getCommitTime()) {
			return second;
		}
		return first;
	}
}
