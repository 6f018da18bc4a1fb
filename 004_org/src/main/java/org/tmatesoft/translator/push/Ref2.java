/*
 * Pairs a library reference with a RefType, so the same reference with two different kinds gives
 * two unequal Ref2 values. Instances come only from of and create, which behave identically.
 * Equality and hashCode use both the reference and the kind, which lets RefChanges and GraphPath
 * use Ref2 as set members and map keys.
 */
package org.tmatesoft.translator.push;


import org.tmatesoft.translator.graph.RefType;

import org.jetbrains.annotations.NotNull;

public class Ref2 {

    public static Ref2 of(@NotNull com.miratra.svngitkit.core.fetch.Ref2 ref, @NotNull RefType kind) {
        return new Ref2(ref, kind);
    }

    public static Ref2 create(@NotNull com.miratra.svngitkit.core.fetch.Ref2 ref, @NotNull RefType kind) {
        return of(ref, kind);
    }

    @NotNull
    private final com.miratra.svngitkit.core.fetch.Ref2 ref;

    @NotNull
    private final RefType kind;

    private Ref2(@NotNull com.miratra.svngitkit.core.fetch.Ref2 ref, @NotNull RefType kind) {
        this.ref = ref;
        this.kind = kind;
    }

    @NotNull
    public com.miratra.svngitkit.core.fetch.Ref2 getRef() {
        return ref;
    }

    /**
     * Shortens the full name with JGit's Repository.shortenRefName; for example, refs/heads/main
     * gives main and refs/tags/v1 gives v1.
     */
    @NotNull
    public String getShortName() {
        return org.eclipse.jgit.lib.Repository.shortenRefName(ref.getName());
    }

    public boolean isBranch() {
        return kind == RefType.BRANCH;
    }

    public boolean isTag() {
        return kind == RefType.TAG;
    }

    public boolean isShelf() {
        return kind == RefType.SHELF;
    }

    @NotNull
    public RefType getKind() {
        return kind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Ref2 ref2 = (Ref2)o;

        if (!ref.equals(ref2.ref)) {
            return false;
        }
        if (kind != ref2.kind) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = ref.hashCode();
        result = 31 * result + kind.hashCode();
        return result;
    }

    /**
     * Gives the kind's text in lower case followed by the reference in single quotes, all inside
     * angle brackets. describe returns the same text without the brackets.
     */
    @Override
    public String toString() {
        return "<" + kind.toString().toLowerCase() + " '" + ref + '\'' + '>';
    }

    public String describe() {
        return kind.toString().toLowerCase() + " '" + ref + "'";
    }
}
