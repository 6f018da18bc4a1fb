/*
 * Tracks, for one commit node, its depth and commit weight relative to its parents' states and
 * whether refs were met on the way. It turns these into size checks and a cost for a given ref.
 * updateFrom is called per edge with a map of computed states, and updateState keeps the largest
 * depth and weight seen, so calls accumulate rather than replace. findBestRef picks the parent
 * edge whose branch candidates rate the ref highest, which hasRef and getFactor build on.
 */
package org.tmatesoft.translator.merge;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.CommitEdge;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.Rating;

class RefDepthCalculator {
    private final CommitNode history;
    private int depth;
    private int weight;
    private boolean hasRefs;

    final BlameMerger owner;

    RefDepthCalculator(final BlameMerger owner, final CommitNode history) {
        this.owner = owner;
        this.history = history;
        this.depth = 0;
        this.weight = 0;
        this.hasRefs = false;
    }

    private void updateState(final @Nullable RefDepthCalculator parentState, final CommitEdge change) {
        final int parentDepth = parentState == null ? 0 : parentState.depth;
        final int parentWeight = parentState == null ? 0 : parentState.weight;

        this.depth = Math.max(this.depth, parentDepth + 1);
        // Weight grows by the commit count of the edge, e.g. a parent of weight 4 across an edge
        // with 3 commits gives at least 7.
        this.weight = Math.max(this.weight, parentWeight + change.getCommits().size());

        if (parentState != null && parentState.hasRefs) {
            this.hasRefs = true;
        }
        // Skips the per-commit ref lookup once refs are known, since hasRefs never goes back to
        // false.
        if (!hasRefs) {
            for (final CommitNode commit : change.getCommits()) {
                if (!this.owner.settings.refsAt(commit.getCommitId()).isEmpty()) {
                    this.hasRefs = true;
                    break;
                }
            }
        }
    }

    void updateFrom(final CommitEdge change, final Map<CommitId, RefDepthCalculator> changeMap) {
        final CommitId parentCommitId = change.getToCommit().getCommitId();
        // A missing entry gives null, which updateState treats as a parent with depth 0, weight 0
        // and no refs.
        final RefDepthCalculator parentState = changeMap.get(parentCommitId);

        updateState(parentState, change);
    }

    final boolean hasRef(final org.tmatesoft.translator.push.Ref2 ref) {
        final CommitEdge match = findBestRef(ref);

        return match != null;
    }

    private CommitEdge findBestRef(final org.tmatesoft.translator.push.Ref2 ref) {
        if (this.history.getParentEdges().isEmpty()) {
            return null;
        }

        // Ties keep the first edge because a score must be strictly higher, and a candidate scored
        // at or below RATING_0 is never picked; with no such candidate the result is null.
        Rating matchRating = Rating.RATING_0;
        CommitEdge result = null;

        for (final CommitEdge change : this.history.getParentEdges()) {
            for (final Assignment assignment : change.getBranchCandidates()) {
                if (assignment.getBranch().equals(ref) && assignment.getScore().getValue() > matchRating.getValue()) {
                    result = change;
                    matchRating = assignment.getScore();
                }
            }
        }

        return result;
    }

    /**
     * The three checks nest: each needs no refs and weight under 1000, with depth limits 1, 3 and
     * 5, so a shallow state is also moderate and compact.
     */
    final boolean isShallow() {
        return this.depth <= 1 && !this.hasRefs && this.weight < 1000;
    }
    final boolean isModerate() {
        return this.depth <= 3 && !this.hasRefs && this.weight < 1000;
    }
    final boolean isCompact() {
        return this.depth <= 5 && !this.hasRefs && this.weight < 1000;
    }

    /**
     * E.g. weight 10, depth 2, no refs: 20 + 94 = 114, times 1.2 for an index-0 edge gives 136. A
     * raw cost below 1 or above 1024 returns 1 or 1024 directly, without the factor.
     */
    final int computeCost(final org.tmatesoft.translator.push.Ref2 ref) {
        final int cost = this.weight * 2 + this.depth * 47 + (this.hasRefs ? 157 : 0);
        if (cost < 1) {
            return 1;
        }
        if (cost > 1024) {
            return 1024;
        }

        return (int) (cost * getFactor(ref));
    }

    final double getFactor(final org.tmatesoft.translator.push.Ref2 ref) {
        // The found edge is used without a null check, so the ref must have a matching edge, as
        // hasRef(ref) reports.
        final CommitEdge match = findBestRef(ref);
        if (match.getShelfProbability().getPercent() >= Shelf.THREE_QUARTERS.getPercent()) {
            return 0.4f;
        } else
        if (match.getIndex() == 0) {
            return 1.2f;
        } else {
            return 0.6f;
        }
    }
}
