// Stands in for the org.tmatesoft.svn library: the revision ranges merged from one path (one line of svn:mergeinfo).
package org.tmatesoft.svn.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SVNMergeRangeList {

    private final List<SVNMergeRange> ranges;

    public SVNMergeRangeList(long start, long end, boolean inheritable) {
        this.ranges = new ArrayList<>();
        ranges.add(new SVNMergeRange(start, end, inheritable));
    }

    public SVNMergeRangeList(SVNMergeRange[] ranges) {
        this.ranges = new ArrayList<>();
        if (ranges != null) {
            for (SVNMergeRange r : ranges) {
                this.ranges.add(r);
            }
        }
    }

    private SVNMergeRangeList(List<SVNMergeRange> ranges) {
        this.ranges = ranges;
    }

    /** The ranges in the collection's order, as they are. */
    public static SVNMergeRangeList fromCollection(Collection<SVNMergeRange> ranges) {
        return new SVNMergeRangeList(new ArrayList<>(ranges));
    }

    public SVNMergeRange[] getRanges() {
        return ranges.toArray(new SVNMergeRange[0]);
    }

    /** A new list of the ranges (changing it leaves this one as it is). */
    public List<SVNMergeRange> getRangesAsList() {
        return new ArrayList<>(ranges);
    }

    public int getSize() {
        return ranges.size();
    }

    public boolean isEmpty() {
        return ranges.isEmpty();
    }

    /** Appends a range at the end, as it is. */
    public void pushRange(long start, long end, boolean inheritable) {
        ranges.add(new SVNMergeRange(start, end, inheritable));
    }

    public SVNMergeRangeList dup() {
        List<SVNMergeRange> copy = new ArrayList<>();
        for (SVNMergeRange r : ranges) {
            copy.add(r.dup());
        }
        return new SVNMergeRangeList(copy);
    }

    /** The revisions of both lists, sorted and joined; where they overlap an inheritable range wins. */
    public SVNMergeRangeList merge(SVNMergeRangeList other) {
        return combine(this, other, Op.UNION);
    }

    /** The revisions of this list that the eraser does not hold. */
    public SVNMergeRangeList remove(SVNMergeRangeList eraser) {
        return combine(this, eraser, Op.MINUS);
    }

    /** The revisions that both lists hold (inheritable where both are). */
    public SVNMergeRangeList intersect(SVNMergeRangeList other) {
        return combine(this, other, Op.INTERSECT);
    }

    private enum Op { UNION, MINUS, INTERSECT }

    // Sweeps over the range ends of both lists; counts[list][0] counts the inheritable ranges
    // covering the current stretch, counts[list][1] the non-inheritable ones.
    private static SVNMergeRangeList combine(SVNMergeRangeList a, SVNMergeRangeList b, Op op) {
        TreeMap<Long, int[]> deltas = new TreeMap<>();
        addDeltas(deltas, a.ranges, 0);
        if (b != null) {
            addDeltas(deltas, b.ranges, 2);
        }
        int[] counts = new int[4];
        List<SVNMergeRange> result = new ArrayList<>();
        Long prev = null;
        for (Map.Entry<Long, int[]> e : deltas.entrySet()) {
            long bound = e.getKey();
            if (prev != null) {
                int ca = counts[0] > 0 ? 2 : counts[1] > 0 ? 1 : 0;
                int cb = counts[2] > 0 ? 2 : counts[3] > 0 ? 1 : 0;
                int c;
                switch (op) {
                    case UNION: c = Math.max(ca, cb); break;
                    case MINUS: c = cb == 0 ? ca : 0; break;
                    default: c = Math.min(ca, cb); break;
                }
                if (c > 0) {
                    SVNMergeRange last = result.isEmpty() ? null : result.get(result.size() - 1);
                    boolean inheritable = c == 2;
                    if (last != null && last.getEndRevision() == prev && last.isInheritable() == inheritable) {
                        last.setEndRevision(bound);
                    } else {
                        result.add(new SVNMergeRange(prev, bound, inheritable));
                    }
                }
            }
            for (int i = 0; i < 4; i++) {
                counts[i] += e.getValue()[i];
            }
            prev = bound;
        }
        return new SVNMergeRangeList(result);
    }

    private static void addDeltas(TreeMap<Long, int[]> deltas, List<SVNMergeRange> ranges, int offset) {
        for (SVNMergeRange r : ranges) {
            long s = Math.min(r.getStartRevision(), r.getEndRevision());
            long e = Math.max(r.getStartRevision(), r.getEndRevision());
            if (s == e) {
                continue;
            }
            int slot = offset + (r.isInheritable() ? 0 : 1);
            deltas.computeIfAbsent(s, k -> new int[4])[slot]++;
            deltas.computeIfAbsent(e, k -> new int[4])[slot]--;
        }
    }

    /** As svn:mergeinfo writes it: "1-5,7*,9". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (SVNMergeRange r : ranges) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(r);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNMergeRangeList && ranges.equals(((SVNMergeRangeList) o).ranges);
    }

    @Override
    public int hashCode() {
        return ranges.hashCode();
    }
}
