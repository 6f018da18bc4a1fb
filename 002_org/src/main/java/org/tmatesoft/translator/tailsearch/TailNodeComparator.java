/*
 * Orders mutable tail nodes ascending by weight, then by number of children, then by number of
 * candidates, then by the commit time in their metadata. After sorting, the lightest and least
 * connected nodes come first. TailNodeSelector sorts with this before resolving nodes one by one.
 */
package org.tmatesoft.translator.tailsearch;

import java.util.Comparator;

class TailNodeComparator implements Comparator {
    
    final TailNodeSelector owner;

    TailNodeComparator(TailNodeSelector owner) {
        this.owner = owner;
    }

    /**
     * Each key is compared through explicit branches rather than subtraction, so no difference can
     * overflow; 0 results only when all four keys tie.
     */
    public int compareNodes(MutableTailNode left, MutableTailNode right) {
        int result;

        // compare node weight

        result = left.getWeight();
        int rightWeight = right.getWeight();

        if (result > rightWeight) {
            return 1;
        } else if (result < rightWeight) {
            return -1;
        }

        // compare children count

        if (left.getChildren().size() > right.getChildren().size()) {
            return 1;
        } else if (left.getChildren().size() < right.getChildren().size()) {
            return -1;
        }

        // compare candidates count

        result = left.getCandidates().size();
        int rightCandCount = right.getCandidates().size();

        if (result != rightCandCount) {
            return result > rightCandCount ? 1 : -1;
        }

        // compare commit time

        long leftTime = left.getRepo().getCommitTime();
        long rightTime = right.getRepo().getCommitTime();

        if (leftTime > rightTime) {
            return 1;
        } else if (leftTime < rightTime) {
            return -1;
        }

        return 0;
    }

    @Override
    public int compare(Object left, Object right) {
        return compareNodes((MutableTailNode) left, (MutableTailNode) right);
    }

}
