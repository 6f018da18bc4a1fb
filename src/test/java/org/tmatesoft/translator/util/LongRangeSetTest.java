package org.tmatesoft.translator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The parts of a revision range that a range set leaves uncovered. */
class LongRangeSetTest {

    @Test
    void emptySetLeavesWholeRangeUncovered() {
        assertEquals(new LongRangeSet().addRange(3, 7), new LongRangeSet().subtract(3, 7));
    }

    @Test
    void uncoveredPartsStayInsideGivenRange() {
        LongRangeSet covered = new LongRangeSet().addRange(1, 2).addRange(10, 12);
        assertEquals(new LongRangeSet().addRange(5, 6), covered.subtract(5, 6));
    }
}
