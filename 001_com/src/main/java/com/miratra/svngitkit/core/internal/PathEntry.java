package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable pair tying a remote source to the branch binding it is fetched into. Both parts must
 * be non-null.
 */
public class PathEntry {
    private final RemoteInfo source;
    private final BranchBinding target;

    public PathEntry(@NotNull RemoteInfo source, @NotNull BranchBinding target) {
        this.source = source;
        this.target = target;
    }

    @NotNull
    public RemoteInfo getSource() {
        return source;
    }

    @NotNull
    public BranchBinding getTarget() {
        return target;
    }
}
