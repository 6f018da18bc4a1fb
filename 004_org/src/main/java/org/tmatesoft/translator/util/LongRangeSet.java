/*
 * Ordered list of inclusive long ranges that is filled by appending, with helpers to clip it, find
 * the holes between its ranges and subtract it from a span. addValue merges consecutive values
 * into the last range. getGapsAfter and subtract read the list in order and expect each range to
 * start after the previous one ends. Results come back as new sets, and -1 marks "none" both for
 * an empty set's bounds and for the gap base.
 */
package org.tmatesoft.translator.util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LongRangeSet {

    /**
     * Kept in insertion order. Nothing here sorts or merges the list except addValue's extension
     * of the last range.
     */
    private final List<LongRange> ranges = new ArrayList<LongRange>();

    public LongRangeSet addRange(long start, long end) {
        return addRange(new LongRange(start, end));
    }

    public LongRangeSet addRange(LongRange range) {
        ranges.add(range);
        return this;
    }

    /**
     * Consecutive calls with 1, 2, 3 and then 7 give [1, 3] and [7, 7]. A value equal to the
     * current end is ignored as a duplicate. Any other value that is not end + 1 starts a new
     * one-value range at the tail, whatever its order.
     */
    public void addValue(long value) {
        if (isEmpty()) {
            addRange(new LongRange(value));
        } else if (value != getEnd()) {
            if (!lastRange().isAdjacentAfter(value)) {
                addRange(new LongRange(value));
            } else {
                lastRange().extendEnd();
            }
        }
    }

    @NotNull
    public LongRangeSet intersect(long fromHeader, long toHeader) {
        return intersect(new LongRange(fromHeader, toHeader));
    }

    /**
     * Clips every range to the argument and drops the disjoint ones. Because LongRange.intersect
     * can return either operand, the result may hold the same LongRange objects as this set or the
     * argument, not copies.
     */
    @NotNull
    public LongRangeSet intersect(@NotNull LongRange range) {
        LongRangeSet copy = new LongRangeSet();

        for (LongRange existingRange : ranges) {
            LongRange intersection = existingRange.intersect(range);
            if (intersection != null) {
                copy.addRange(intersection);
            }
        }

        return copy;
    }

    public boolean isEmpty() {
        return ranges.size() == 0;
    }

    /**
     * This is the live backing list, so changes through it change this set.
     */
    public List<LongRange> getRanges() {
        return ranges;
    }

    /**
     * -1 doubles as the empty marker, so it cannot be told apart from a real range starting at -1.
     */
    public long getStart() {
        if (isEmpty()) {
            return -1;
        }

        return firstRange().start;
    }

    public long getEnd() {
        if (isEmpty()) {
            return -1;
        }

        return lastRange().end;
    }

    public LongRangeSet getGaps() {
        return getGapsAfter(-1);
    }

    /**
     * With ranges [1, 3], [7, 9], [12, 12] and base 5, the result is [6, 6], [10, 11]. With base
     * -1 (getGaps) it is [4, 6], [10, 11]. Gaps never start at or before the base.
     */
    public LongRangeSet getGapsAfter(long lastFilledRevBase) {
        LongRangeSet gaps = new LongRangeSet();

        // Without a base, zero or one range has no gaps. With a base, an empty set is rejected
        // because there is no first range to measure from.
        if (lastFilledRevBase == -1 && ranges.size() <= 1) {
            return gaps;
        } else if (ranges.size() == 0) {
            throw new IllegalArgumentException("Cannot detect gaps between " + lastFilledRevBase + " and empty gap");
        }

        long seenEndRevisionNumber = ranges.get(0).end;

        // Leading hole between the base and the first range. Base 5 with first range [9, 12] adds
        // [6, 8].
        if (lastFilledRevBase != -1 && lastFilledRevBase + 1 < ranges.get(0).start) {
            gaps.addRange(new LongRange(lastFilledRevBase + 1, ranges.get(0).start - 1));
        }

        for (int i = 1; i < ranges.size(); i++) {
            final LongRange nextRange = ranges.get(i);
            // The gap starts after whichever is later, the previous range's end or the base. The
            // gap is only kept when the next range starts beyond the base.
            final LongRange gap = new LongRange(Math.max(lastFilledRevBase + 1, seenEndRevisionNumber + 1), nextRange.start - 1);
            seenEndRevisionNumber = nextRange.end;

            if (lastFilledRevBase + 1 < nextRange.start) {
                gaps.addRange(gap);
            }
        }

        return gaps;
    }

    /**
     * Returns a list of the parts of the given range that are not covered by this list
     * (in RANGE but not in this list). An empty list returns the whole range.
     */
    public LongRangeSet subtract(long fromReplay, long toReplay) {
        return subtract(new LongRange(fromReplay, toReplay));
    }

    /**
     * Set [3, 4], [7, 8] minus [1, 10] gives [1, 2], [5, 6], [9, 10]. Every piece is clipped to the
     * argument.
     */
    private LongRangeSet subtract(LongRange range) {
        if (ranges.size() == 0) {
            return new LongRangeSet().addRange(range);
        }
        LongRangeSet result = new LongRangeSet();

        long rangeStart, rangeEnd;

        rangeStart = range.getStart();
        // Part of the argument that lies before the first range; it is skipped when the argument
        // starts inside or after it.
        rangeEnd = Math.min(ranges.get(0).getStart() - 1, range.getEnd());

        if (rangeStart <= rangeEnd) {
            result.addRange(rangeStart, rangeEnd);
        }

        for (int i = 1; i < ranges.size(); i++) {
            LongRange range1 = ranges.get(i - 1);
            LongRange range2 = ranges.get(i);

            // Hole between two neighbouring ranges, clipped on both sides to the argument.
            rangeStart = Math.max(range1.getEnd() + 1, range.getStart());
            rangeEnd = Math.min(range2.getStart() - 1, range.getEnd());

            if (rangeStart <= rangeEnd) {
                result.addRange(rangeStart, rangeEnd);
            }
        }

        // Part of the argument that lies past the last range.
        rangeStart = Math.max(ranges.get(ranges.size() - 1).getEnd() + 1, range.getStart());
        rangeEnd = range.getEnd();

        if (rangeStart <= rangeEnd) {
            result.addRange(rangeStart, rangeEnd);
        }

        return result;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LongRangeSet that = (LongRangeSet) o;

        if (ranges.size() != that.ranges.size()) return false;

        for (int i = 0; i < ranges.size(); i++) {
            if (!ranges.get(i).equals(that.ranges.get(i)))
                return false;
        }

        return true;
    }

    /**
     * Agrees with equals, since both compare the ranges in order and LongRange hashes both bounds.
     */
    @Override public int hashCode() {
        return ranges.hashCode();
    }

    @Override
    public String toString() {
        return "{" + ranges + '}';
    }

    /**
     * Unlike intersect, this builds fresh LongRange objects, so extending the copy's last range
     * leaves this set untouched.
     */
    protected LongRangeSet copy() {
        LongRangeSet copy = new LongRangeSet();
        for (LongRange r : ranges) {
            copy.addRange(r.getStart(), r.getEnd());
        }
        return copy;
    }

    private LongRange firstRange() {
        return ranges.get(0);
    }

    private LongRange lastRange() {
        return ranges.get(ranges.size() - 1);
    }
}
