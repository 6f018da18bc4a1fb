/*
 * A span of revisions with a peg, where each endpoint is included or excluded and the span may run
 * in either direction. Membership and overlap are tested against whichever endpoint is lower and
 * whichever is higher.
 */
package com.miratra.svngitkit.core.fetch;

import static com.miratra.svngitkit.core.fetch.RangeBound.EXCLUDING;

public class RevisionRange {

    private RangeBound startBound;
    private RangeBound endBound;
    private long start;
    private long end;
    private long peg;

    public RevisionRange(long start,
                         RangeBound startBound,
                         long end,
                         RangeBound endBound,
                         long base) {
        // A negative start, end or peg becomes Long.MAX_VALUE, so start -1 with end 10 gives a
        // reversed range from MAX_VALUE down to 10.
        this.start = start >= 0 ? start : Long.MAX_VALUE;
        this.end = end >= 0 ? end : Long.MAX_VALUE;
        this.startBound = startBound;
        this.endBound = endBound;
        this.peg = base >= 0 ? base : Long.MAX_VALUE;
    }

    public long getPeg() {
        return peg;
    }

    public long getEnd() {
        return end;
    }

    public RangeBound getEndBound() {
        return endBound;
    }

    public long getStart() {
        return start;
    }

    public RangeBound getStartBound() {
        return startBound;
    }

    public boolean isReversed() {
        return getEnd() < getStart();
    }

    public boolean contains(long revision) {
        // When start equals end the range is treated as descending, so the start bound guards the
        // ceiling and the end bound the floor; with [7:7) the EXCLUDING floor still rejects 7, so
        // a single point is contained only when both bounds are INCLUDING.
        final boolean ascending = getEnd() > getStart();

        long ceil = ascending ? getEnd() : getStart();
        long floor = ascending ? getStart() : getEnd();

        final RangeBound ceilBound = ascending ? getEndBound() : getStartBound();
        final RangeBound floorBound = ascending ? getStartBound() : getEndBound();

        if (revision > ceil) {
            return false;
        }

        // For (10:5] the ceiling 10 is excluded and the floor 5 included, so contains(10) is false
        // and contains(5) true.
        if (revision == ceil && ceilBound == EXCLUDING) {
            return false;
        }

        if (revision < floor) {
            return false;
        }

        if (revision == floor && floorBound == EXCLUDING) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return
            (getStartBound() == EXCLUDING ? "(" : "[") +
                getStart() + ":" + getEnd() +
                (getEndBound() == EXCLUDING ? ")" : "]");
    }

    /**
     * @param other range
     * @return true if ranges intersect
     */
    public boolean overlaps(RevisionRange other) {
        // Overlap is found by testing each range's endpoints against the other range, and a null
        // range never overlaps.
        return other != null &&
            (
                contains(other.getStart())
                    || contains(other.getEnd())

                    || other.contains(getStart())
                    || other.contains(getEnd())
            );
    }

}
