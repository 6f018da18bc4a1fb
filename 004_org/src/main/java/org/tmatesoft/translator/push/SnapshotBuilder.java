/*
 * Groups ref and commit pairs into a map from commit to refs, keeping first-seen order for both
 * commits and refs. Adding the same pair twice has no effect. build hands over the same map, so
 * any add made after build also changes that index.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SnapshotBuilder {

    private final Map<CommitId, Set<Ref2>> refsByCommit;

    public SnapshotBuilder() {
        refsByCommit = new LinkedHashMap<CommitId, Set<Ref2>>();
    }

    public SnapshotBuilder add(Ref2 ref, CommitId revId) {
        Set<Ref2> refs = refsByCommit.get(revId);
        if (refs == null) {
            refs = new LinkedHashSet<Ref2>();
            refsByCommit.put(revId, refs);
        }
        refs.add(ref);
        return this;
    }

    public RefIndex build() {
        return new RefIndex(refsByCommit);
    }
}
