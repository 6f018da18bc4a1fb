package com.miratra.svngitkit.core.internal.fetch;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value a ref is expected to hold when the fetch moves it: the update only succeeds while
 * the ref still points there, so a concurrent change to the ref is not overwritten.
 */
public interface RefStrategy {

    /**
     * Null when the ref is written without an expected old value (for example a new ref).
     */
    @Nullable
    CommitId getExpectedCommit(@NotNull Ref2 ref);
}
