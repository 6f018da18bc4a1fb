/*
 * Pairs the remote source of a mapped path with its branch binding, as used by CherryPickResolver
 * to find the fetch state and the SVN pattern. Both parts are set once in the constructor and
 * returned by several aliases.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import org.jetbrains.annotations.NotNull;

public class PathEntry {
    private final RemoteInfo source;
    private final BranchBinding target;

    /**
     * The NotNull annotations are not checked here at run time.
     */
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

    // The two parts under the other names their callers use.

    @NotNull
    public RemoteInfo getRemote() {
        return source;
    }

    @NotNull
    public BranchBinding getBinding() {
        return target;
    }

    @NotNull
    public BranchBinding getBranch() {
        return target;
    }

    /**
     * The svn path pattern of the binding.
     */
    public String getPath() {
        return target.getSvnPattern();
    }
}
