/*
 * Provides a read-only view of one snapshot, mapping each commit to the refs that point at it. A
 * null map becomes an empty one, and refsAt returns an empty set for an unknown commit, so
 * RefChanges.compare never receives null. The map is stored as given, not copied, and
 * SnapshotBuilder supplies it in insertion order.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RefIndex {

    @NotNull
    private final Map<CommitId, Set<Ref2>> refsByCommit;

    RefIndex(Map<CommitId, Set<Ref2>> refsByCommit) {
        this.refsByCommit = refsByCommit == null
                ? Collections.<CommitId, Set<Ref2>>emptyMap()
                : refsByCommit;
    }

    @NotNull
    public Set<CommitId> getCommits() {
        return refsByCommit.keySet();
    }

    /**
     * Returns the stored set itself, not a copy.
     */
    @NotNull
    public Set<Ref2> refsAt(@NotNull CommitId commitId) {
        Set<Ref2> refs = refsByCommit.get(commitId);
        return refs == null ? Collections.<Ref2>emptySet() : refs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RefIndex that = (RefIndex)o;
        if (!refsByCommit.equals(that.refsByCommit)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return refsByCommit.hashCode();
    }

    @Override
    public String toString() {
        return "snapshot" + refsByCommit;
    }

    // Other names its callers use.

    @NotNull
    public Set<Ref2> getRefsAt(@NotNull CommitId commitId) {
        return refsAt(commitId);
    }
}
