/*
 * Picks which tail commit to push from a set of tails. The constructor fixes the target commit as
 * the oldest tail whose parents are all ignored. accept then collects every offered node with that
 * commit id as a candidate. select returns the oldest tail of the final set when it is saturated
 * or no higher-rated tail shares its primary branch; otherwise it returns the best-ranked
 * candidate that passes the same test. Both findOldest calls throw when no tail has only ignored
 * parents.
 */
package org.tmatesoft.translator.push2;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.branch.BaseTailNode;
import org.tmatesoft.translator.branch.MutableTailNode;
import org.tmatesoft.translator.branch.TailNode;

public class PushCommitSelector implements CommitSelector {
    @NotNull
    private final CommitId targetRef;
    @NotNull
    private final List<TailNode> candidates;

    public PushCommitSelector(Set<MutableTailNode> setOfTails) {
        targetRef = findOldest(setOfTails).getCommitId();
        candidates = new ArrayList<TailNode>();
    }

    @Override
    public boolean accept(@NotNull TailNode commitNode) {
        if (targetRef.equals(commitNode.getCommitId())) {
            candidates.add(commitNode);
            // Returns false only for a saturated node with the target commit, after that node has
            // been added as a candidate; any other node returns true.
            if (commitNode.isSaturated()) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    @Override
    public TailNode select(Set<TailNode> setOfTails) {
        final TailNode oldest = findOldest(setOfTails);
        if (oldest.isSaturated()) {
            return oldest;
        }
        if (isLatestOnRef(oldest, setOfTails)) {
            return oldest;
        }
        final List<TailNode> sorted = sortedCandidates();
        for (TailNode candidate : sorted) {
            if (isLatestOnRef(candidate, setOfTails)) {
                return candidate;
            }
        }
        // When no candidate is latest on its ref, the last and lowest-ranked candidate is
        // returned.
        return sorted.get(sorted.size() - 1);
    }

    /**
     * A commit is not latest when another tail in the set, with only ignored parents and the same
     * primary branch, has a strictly higher primary rating; equal ratings still count as latest.
     */
    private boolean isLatestOnRef(TailNode commitNode, Set<TailNode> setOfTails) {
        //treat commits without branches as latest
        final Ref2 ref = commitNode.getPrimaryBranch();
        if (ref != null) {
            for (TailNode otherTail : setOfTails) {
                if (otherTail.hasOnlyIgnoredParents()
                    && !commitNode.equals(otherTail)
                    && ref.equals(otherTail.getPrimaryBranch())
                    && commitNode.getPrimaryRating() < otherTail.getPrimaryRating())

                    return false;
            }
        }
        return true;
    }

    private List<TailNode> sortedCandidates() {
        // Sorts the candidates field in place, best first: higher total rating, then higher
        // primary rating, then higher ancestor rating, then ascending branch kind when both have a
        // primary branch, else a tie. E.g. equal totals with primary ratings 3 and 7 put the
        // second first.
        Collections.sort(candidates, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareCandidates((TailNode) o1, (TailNode) o2);
            }

            private int compareCandidates(TailNode b1, TailNode b2) {
                if (b1.getTotalRating() > b2.getTotalRating()) {
                    return -1;
                } else if (b1.getTotalRating() < b2.getTotalRating()) {
                    return 1;
                }
                if (b1.getPrimaryRating() > b2.getPrimaryRating()) {
                    return -1;
                } else if (b1.getPrimaryRating() < b2.getPrimaryRating()) {
                    return 1;
                }
                if (b1.getAncestorRating() > b2.getAncestorRating()) {
                    return -1;
                } else if (b1.getAncestorRating() < b2.getAncestorRating()) {
                    return 1;
                }
                if (b1.getPrimaryBranch() != null && b2.getPrimaryBranch() != null) {
                    return b1.getPrimaryBranch().getKind().compareTo(b2.getPrimaryBranch().getKind());
                }
                return 0;
            }
        });
        return candidates;
    }

    /**
     * Returns the tail with only ignored parents and the earliest commit time; on equal times the
     * first one met in set iteration is kept.
     */
    private <T extends BaseTailNode> T findOldest(Set<T> setOfTails) {
        com.miratra.svngitkit.core.internal.Log.check(!setOfTails.isEmpty());

        T ret = null;
        for (T tail: setOfTails) {
            if (tail.hasOnlyIgnoredParents()) {
                if (ret == null) {
                    ret = tail;
                    continue;
                }
                if (ret.getGraph().getCommitTime() > tail.getGraph().getCommitTime()) {
                    ret = tail;
                }
            }
        }
        if (ret == null) {
            throw new com.miratra.svngitkit.core.error.UncheckedKitException("Failed to find git commit to push");
        }
        return ret;
    }
}
