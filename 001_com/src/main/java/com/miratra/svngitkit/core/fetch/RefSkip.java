/*
 * Immutable pair of a ref and an int skip count, with value equality over both fields.
 */
package com.miratra.svngitkit.core.fetch;

import org.jetbrains.annotations.NotNull;

public class RefSkip {

    private final Ref2 ref;
    private final int skip;

    public RefSkip(@NotNull Ref2 ref, int skip) {
        this.ref = ref;
        this.skip = skip;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final RefSkip refSkip = (RefSkip) o;

        if (skip != refSkip.skip) return false;
        if (!ref.equals(refSkip.ref)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // XOR mixes the skip into the ref's hash; example: skip 0 leaves the ref's hash unchanged,
        // and equal pairs always hash alike.
        return ref.hashCode() ^ skip;
    }

    @Override
    public String toString() {
        // Example output: "ref=refs/heads/master, skip=2".
        return "ref=" + ref + ", skip=" + skip;
    }

    @NotNull
    public Ref2 getRef() {
        return ref;
    }

    public int getSkip() {
        return skip;
    }
}
