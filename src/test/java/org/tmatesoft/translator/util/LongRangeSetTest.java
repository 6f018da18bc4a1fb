package org.tmatesoft.translator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The parts of a revision range that a range set leaves uncovered. */
class LongRangeSetTest {

    @Test
    void emptySetLeavesWholeRangeUncovered() {
        assertEquals(new LongRangeSet().addRange(3, 7), new LongRangeSet().subtract(3, 7));
    }
}
