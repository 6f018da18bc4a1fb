/*
 * Records one reference update as a pair of commit ids and classifies it as added, deleted or
 * moved. The three predicates exclude one another. A pair whose two ids are equal matches none of
 * them, and toString reports such a pair as invalid.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.Log;

import org.jetbrains.annotations.Nullable;

/**
 * Old and new commit of a reference; at least one of them is set.
 **/
public class RefChange {

    @Nullable
    private CommitId before;

    @Nullable
    private CommitId after;

    public RefChange(@Nullable CommitId before, @Nullable CommitId after) {
        // A change with both ids null is rejected through Log.check, while equal non-null ids are
        // accepted.
        Log.check(before != null || after != null);
        this.before = before;
        this.after = after;
    }

    @Nullable
    public CommitId getBefore() {
        return before;
    }

    @Nullable
    public CommitId getAfter() {
        return after;
    }

    public boolean isAdded() {
        return before == null && after != null;
    }

    public boolean isDeleted() {
        return before != null && after == null;
    }

    /**
     * For example, before X and after Y is moved, but before X and after X is neither added,
     * deleted nor moved.
     */
    public boolean isMoved() {
        return before != null && after != null && !before.equals(after);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RefChange that = (RefChange)o;

        // A null id equals only another null, so a change from X to nothing differs from a change
        // from nothing to X.
        if (before != null ? !before.equals(that.before) : that.before != null) {
            return false;
        }
        if (after != null ? !after.equals(that.after) : that.after != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = before != null ? before.hashCode() : 0;
        result = 31 * result + (after != null ? after.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        if (isAdded()) return "[added " + after + "]";
        if (isMoved()) return "[moved " + before + " -> " + after + "]";
        if (isDeleted()) return "[deleted " + before + "]";
        return "[invalid reference modification]";
    }

    // Other names its callers use.

    @Nullable
    public CommitId getOldId() {
        return getBefore();
    }

    @Nullable
    public CommitId getNewId() {
        return getAfter();
    }
}
