/*
 * Holds a MergeInfo that may be absent. of maps null to the shared EMPTY instance, so a value made
 * through of is either EMPTY or holds non-null merge info.
 */
package com.miratra.svngitkit.core.internal;

public class OptionalValue
{
    public static OptionalValue EMPTY = new OptionalValue();

    public static OptionalValue of( MergeInfo mergeInfo )
    {
        if (mergeInfo == null) return EMPTY;
        return new OptionalValue( mergeInfo );
    }

    private final MergeInfo value;

    private OptionalValue()
    {
        value = null;
    }

    private OptionalValue( MergeInfo value )
    {
        this.value = value;
    }

    public MergeInfo getValue() {
        return value;
    }
}
