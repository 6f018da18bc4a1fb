/*
 * Closed range of longs from start to end, both ends included, with equality and hashing based on
 * both bounds. The fields are package-private and mutable so that LongRangeSet can grow its last
 * range in place. toString prints both bounds, so a one-value range shows as [5, 5].
 */
package org.tmatesoft.translator.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LongRange {

    long start;
    long end;

    public LongRange(long from, long to) {
        this.start = from;
        this.end = to;
    }

    LongRange(long value) {
        this(value, value);
    }

    /**
     * True only for the value just past the end. With end 7, 8 is adjacent but 7 and 9 are not.
     */
    boolean isAdjacentAfter(long revision) {
        return revision == end + 1;
    }

    final void extendEnd() {
        end += 1;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LongRange range = (LongRange) o;

        if (end != range.end) return false;
        if (start != range.start) return false;

        return true;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    @Override public int hashCode() {
        int result = (int) (start ^ (start >>> 32));
        result = 31 * result + (int) (end ^ (end >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + ']';
    }

    /**
     * Returns null when the ranges share no value. When one range lies wholly inside the other, it
     * returns that existing object rather than a new one. Otherwise it builds the overlap: [3, 8]
     * with [5, 10] gives [5, 8].
     */
    @Nullable
    public LongRange intersect(@NotNull LongRange range) {
        if (getEnd() < range.getStart()) {
            return null;
        }

        if (getStart() > range.getEnd()) {
            return null;
        }

        //
        // A is completely inside B
        //

        if (range.getStart() <= getStart() && getEnd() <= range.getEnd()) {
            return this;
        }

        //
        // B is completely inside A
        //

        if (getStart() <= range.getStart() && range.getEnd() <= getEnd()) {
            return range;
        }

        return new LongRange(
                Math.max(getStart(), range.getStart()),
                Math.min(getEnd(), range.getEnd())
        );
    }
}
