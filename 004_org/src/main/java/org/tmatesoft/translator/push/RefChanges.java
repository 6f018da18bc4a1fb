/*
 * Computes the difference between two ref snapshots, each indexed by commit. A ref found at the
 * same commit in both snapshots is unmodified. A ref that has left its old commit is first
 * recorded as deleted, and the pass over the new snapshot turns it into a move; a ref that appears
 * only in the new snapshot is recorded as added. Results keep insertion order and are exposed as
 * unmodifiable views.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefChanges {

    @NotNull
    private final Set<Ref2> unmodified;

    @NotNull
    private final Map<Ref2, RefChange> modifications;

    /**
     * For example, take prev {c1: main, dev} and next {c1: main; c2: dev, feat}. The first pass
     * marks main unmodified and dev deleted from c1. The second pass skips main, turns dev into a
     * move from c1 to c2, and adds feat at c2.
     */
    public static RefChanges compare(@NotNull RefIndex prevSnapshot, @NotNull RefIndex nextSnapshot) {
        Map<Ref2, RefChange> changes = new LinkedHashMap<Ref2, RefChange>();
        Set<Ref2> notModified = new LinkedHashSet<Ref2>();

        for (CommitId commitId: prevSnapshot.getCommits()) {
            Set<Ref2> prevAtCommit = prevSnapshot.refsAt(commitId);
            Set<Ref2> nextAtCommit = nextSnapshot.refsAt(commitId);

            for (Ref2 ref : prevAtCommit) {
                if (nextAtCommit.contains(ref)) {
                    notModified.add(ref);
                } else {
                    changes.put(ref, new RefChange(commitId, null));
                }
            }
        }
        // Refs of the new snapshot that changed become additions, or moves
        // when the same ref was recorded as removed from an older commit.
        for (CommitId commitId: nextSnapshot.getCommits()) {
            Set<Ref2> nextAtCommit = nextSnapshot.refsAt(commitId);

            for (Ref2 ref : nextAtCommit) {
                // Unmodified refs are skipped even when the new snapshot also lists them at other
                // commits.
                if (notModified.contains(ref)) continue;
                RefChange prev = changes.get(ref);
                RefChange change;
                if (prev == null) {
                    change = new RefChange(null, commitId);
                } else {
                    change = new RefChange(prev.getBefore(), commitId);
                }
                // If a ref appears at several commits of the new snapshot, the later one in
                // iteration order overwrites the entry but keeps the same before.
                changes.put(ref, change);
            }
        }
        return new RefChanges(notModified, changes);
    }

    /**
     * Wraps the given collections as unmodifiable views without copying them, so the caller must
     * not change them afterwards.
     */
    RefChanges(@NotNull Set<Ref2> notModified, @NotNull Map<Ref2, RefChange> changes) {
        this.unmodified = Collections.unmodifiableSet(notModified);
        this.modifications = Collections.unmodifiableMap(changes);
    }

    @NotNull
    public Set<Ref2> getUnmodified() {
        return unmodified;
    }

    public boolean isUnmodified(@Nullable Ref2 ref) {
        return unmodified.contains(ref);
    }

    @NotNull
    public Map<Ref2, RefChange> getModifications() {
        return modifications;
    }

    /**
     * Builds a new set on every call, in the order of modifications, and leaves out added and
     * moved changes.
     */
    @NotNull
    public Set<Ref2> getDeleted() {
        Set<Ref2> result = new LinkedHashSet<Ref2>();
        for (Map.Entry<Ref2, RefChange> entry: modifications.entrySet()) {
            RefChange change = entry.getValue();
            if (change.isDeleted()) result.add(entry.getKey());
        }
        return Collections.unmodifiableSet(result);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RefChanges that = (RefChanges)o;

        if (!unmodified.equals(that.unmodified)) {
            return false;
        }
        if (!modifications.equals(that.modifications)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = unmodified.hashCode();
        result = 31 * result + modifications.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ReferenceDiff");
        sb.append("[not modified = ").append(unmodified);
        sb.append(", modifications = ").append(modifications);
        sb.append(']');
        return sb.toString();
    }

    // Other names its callers use.

    public static RefChanges compute(@NotNull RefIndex prevSnapshot, @NotNull RefIndex nextSnapshot) {
        return compare(prevSnapshot, nextSnapshot);
    }

    @NotNull
    public Map<Ref2, RefChange> getChanges() {
        return getModifications();
    }
}
