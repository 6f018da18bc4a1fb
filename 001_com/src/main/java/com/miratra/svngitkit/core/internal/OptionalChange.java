/*
 * Wraps a possibly absent MergeInfo so callers can pass one shared empty value around instead of
 * null.
 */
package com.miratra.svngitkit.core.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Optional MergeInfo. of(null) always returns the shared EMPTY instance, whose getValue is null.
 */
public class OptionalChange {
    public static OptionalChange EMPTY = new OptionalChange();

    public static OptionalChange of(@Nullable MergeInfo value) {
        if(value == null) {
            return EMPTY;
        } else {
            return new OptionalChange(value);
        }
    }

    private final MergeInfo value;

    private OptionalChange() {
        this.value = null;
    }

    private OptionalChange(@NotNull MergeInfo value) {
        this.value = value;
    }

    /**
     * Null only for the instance built by the no-argument constructor.
     */
    public MergeInfo getValue() {
        return value;
    }

    public MergeInfo getMergeInfo() {
        return getValue();
    }
}
