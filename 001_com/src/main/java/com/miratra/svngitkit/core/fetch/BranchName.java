package com.miratra.svngitkit.core.fetch;

import org.jetbrains.annotations.NotNull;

/**
 * A simple container for a branch name.
 * <p>
 * The name is stored as given and never prefixed with "refs/".
 * </p>
 */
public class BranchName {
    /**
     * The only predefined name; "HEAD" is stored without a refs/ prefix.
     */
    public static final BranchName head = of("HEAD");

    /**
     * Answers whether the string is already a full ref name starting with "refs/".
     */
    public static boolean isRefName(@NotNull String refName) {
        return Ref2.isFullRef(refName);
    }

    public static BranchName of(String name) {
        return new BranchName(name);
    }

    private final String name;

    private BranchName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BranchName that = (BranchName) o;

        if (!name.equals(that.name)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public String getName() {
        return name;
    }
}
