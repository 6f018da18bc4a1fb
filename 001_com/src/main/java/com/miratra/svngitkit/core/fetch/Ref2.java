/*
 * Builds and validates ref names: "HEAD" maps to the shared head instance from every factory but
 * tag, other names go through fromName, which checks the "refs/" prefix, and branch and tag add
 * "refs/heads/" or "refs/tags/" first. Equality and hash use the name alone; fromString skips the
 * prefix check.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.Log;

import org.jetbrains.annotations.NotNull;

/**
 * A container for a ref name: "HEAD" or a full name prefixed with "refs/".
 */
public class Ref2 {

    /**
     * Built with the constructor, because fromName("HEAD") returns head itself, which is still
     * null while this initializer runs.
     */
    public static final Ref2 head = new Ref2(BranchName.head.getName());
    public static final Ref2 master = Ref2.branch(BranchName.of("master").getName());
    public static final Ref2 stash = Ref2.fromName("refs/stash");

    @NotNull
    public static Ref2 branch(@NotNull String name) {
        Log.check(name);

        // branch("HEAD") yields head, not "refs/heads/HEAD".
        if ("HEAD".equals(name)) {
            return head;
        } else {
            return Ref2.fromName("refs/heads/" + name);
        }
    }

    @NotNull
    public static Ref2 fromName(@NotNull String fullRefName) {
        Log.check(fullRefName);

        if (fullRefName.equals(BranchName.head.getName())) {
            return head;
        } else {
            // Example: "refs/heads/x" passes, while "heads/x" fails this Log.check.
            Log.check(Ref2.isFullRef(fullRefName), "Invalid ref " + fullRefName);
            return new Ref2(fullRefName);
        }
    }

    @NotNull
    public static Ref2 tag(@NotNull String name) {
        return Ref2.fromName("refs/tags/" + name);
    }

    public static boolean isFullRef(@NotNull String fullRefName) {
        // Only the prefix is checked; "refs/" alone passes.
        return fullRefName.startsWith("refs/");
    }

    private final String name;

    private Ref2(@NotNull String name) {
        this.name = name;
    }

    public String toString() {
        return getName();
    }

    public int hashCode() {
        return name.hashCode();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Ref2 ref2 = (Ref2) o;

        if (!name.equals(ref2.name)) return false;

        return true;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getShortName() {
        Log.check(isBranch());
        // Identity is enough: branch, fromName and fromString all return the head instance for
        // "HEAD". Example: "refs/heads/feature/x" gives "feature/x".
        if (Ref2.head == this) {
            return "HEAD";
        }
        final String prefix = "refs/heads/";
        return getName().substring(prefix.length());
    }

    @NotNull
    public String getTagName() {
        Log.check(isTag());
        // Example: "refs/tags/v1.0" gives "v1.0".
        return name.substring("refs/tags/".length());
    }

    public boolean isBranch() {
        // HEAD counts as a branch, so getShortName accepts it.
        return getName().equals("HEAD") || getName().startsWith("refs/heads/");
    }

    public boolean isTag() {
        return getName().startsWith("refs/tags/");
    }

    /**
     * Takes the name as given, without the "refs/" check of fromName: a name read from a commit
     * message may be any text, and such a ref simply matches no binding.
     */
    @NotNull
    public static Ref2 fromString(@NotNull String name) {
        return name.equals(BranchName.head.getName()) ? head : new Ref2(name);
    }
}
