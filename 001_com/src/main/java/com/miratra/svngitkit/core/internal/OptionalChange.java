package com.miratra.svngitkit.core.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Optional MergeRanges. of(null) always returns the shared EMPTY instance, whose getValue is null.
 */
public class OptionalChange {
    public static OptionalChange EMPTY = new OptionalChange();

    public static OptionalChange of(@Nullable MergeRanges value) {
        if(value == null) {
            return EMPTY;
        } else {
            return new OptionalChange(value);
        }
    }

    private final MergeRanges value;

    private OptionalChange() {
        this.value = null;
    }

    private OptionalChange(@NotNull MergeRanges value) {
        this.value = value;
    }

    public MergeRanges getValue() {
        return value;
    }
}
