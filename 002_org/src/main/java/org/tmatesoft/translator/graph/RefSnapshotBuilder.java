/*
 * Collects ref-to-commit pairs into a snapshot, keeping the insertion order of both commits and
 * refs.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RefSnapshotBuilder {
  private final Map refsByCommit = new LinkedHashMap();

  public RefSnapshotBuilder add(RefKey ref, CommitId commitId) {
    Set refs = (Set) refsByCommit.get(commitId);
    if (refs == null) {
      refs = new LinkedHashSet();
      refsByCommit.put(commitId, refs);
    }
    // Adding the same ref at the same commit twice stores it once.
    refs.add(ref);
    return this;
  }

  public RefSnapshot build() {
    return new RefSnapshot(this.refsByCommit);
  }
}
