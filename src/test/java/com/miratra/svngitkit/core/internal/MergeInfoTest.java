package com.miratra.svngitkit.core.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;

/** svn:mergeinfo values as the fetch and push paths read, combine and write them. */
class MergeInfoTest {

    @Test
    void parsedValueIsWrittenBackSortedByPath() {
        // The input lists trunk first, but the output is sorted by path. Text without
        // "path:ranges" parses to null.
        assertEquals("/branches/b:3-5,7\n/trunk:2", MergeInfo.parse("/trunk:2\n/branches/b:3-5,7").formatMergeInfo());
        assertNull(MergeInfo.parse("no ranges here"));
    }

    @Test
    void mergeJoinsRangesOfTheSamePath() {
        // 2-4 and 5-6 are adjacent and join into 2-6. Revision 9 stays separate.
        assertEquals("/trunk:2-6,9", MergeInfo.parse("/trunk:2-4").mergeWith(MergeInfo.parse("/trunk:5-6,9")).formatMergeInfo());
    }

    @Test
    void subtractingTheBaseLeavesOnlyNewRevisionsOrNull() {
        MergeInfo base = MergeInfo.parse("/trunk:2-4");
        // 2-6 minus 2-4 leaves 5-6.
        assertEquals("/trunk:5-6", MergeInfo.parse("/trunk:2-6").subtract(base).formatMergeInfo());
        // When nothing is left, the result is null, not an empty value.
        assertNull(MergeInfo.parse("/trunk:3").subtract(base));
    }

    @Test
    void volatileRevisionInTheGapJoinsRangesOtherwiseOnlyOverlapsJoin() {
        SVNMergeRangeList gap = new SVNMergeRangeList(new SVNMergeRange[] {
                new SVNMergeRange(0, 3, true), new SVNMergeRange(4, 9, true)});
        // With volatile revisions given, the two ranges join into one. Without them they do not
        // overlap and stay two.
        assertEquals(1, MergeInfoCalculator.mergeRanges(gap, new long[] {2, 8}).getSize());
        assertEquals(2, MergeInfoCalculator.mergeRanges(gap, null).getSize());
        SVNMergeRangeList overlap = new SVNMergeRangeList(new SVNMergeRange[] {
                new SVNMergeRange(0, 5, true), new SVNMergeRange(3, 9, true)});
        // Overlapping ranges 0-5 and 3-9 join into one range 0-9.
        SVNMergeRange joined = MergeInfoCalculator.mergeRanges(overlap, null).getRanges()[0];
        assertEquals(0, joined.getStartRevision());
        assertEquals(9, joined.getEndRevision());
    }
}
