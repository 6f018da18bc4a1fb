/*
 * Outcome of comparing two refs, where each constant carries an int and fromInt maps the sign of a
 * difference to EQUAL, LESS or GREATER.
 */
package com.miratra.svngitkit.core.fetch;

public enum ComparisonResult {
    EQUAL (0),
    LESS (-1),
    GREATER (1),
    /**
     * INCOMPARABLE holds Integer.MAX_VALUE, which is not a sign, so compareRefs checks for it
     * before negating a value.
     */
    INCOMPARABLE (Integer.MAX_VALUE);

    private final int value;

    ComparisonResult(int value) {
        this.value = value;
    }

    public static ComparisonResult fromInt(int value)
    {
        if (value == 0)
        {
            return EQUAL;
        }
        else if (value < 0)
        {   // r1 < r2
            return LESS;
        }
        else if (value > 0)
        {   // r1 > r2
            return GREATER;
        }
        else
        {
            return INCOMPARABLE;
        }
    }

    public int getValue()
    {
        return value;
    }
}
