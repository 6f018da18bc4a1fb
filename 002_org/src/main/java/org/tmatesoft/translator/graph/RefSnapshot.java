/*
 * Maps commit ids to the set of reference keys pointing at each commit, as one picture of a
 * repository's refs, and answers lookups on that picture.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class RefSnapshot {
  private final Map refsByCommit;

  RefSnapshot(Map refsByCommit) {
    // A null map counts as an empty snapshot. A given map is kept as is, so a builder that keeps
    // adding after build() changes this snapshot too.
    this.refsByCommit = refsByCommit == null ? Collections.emptyMap() : refsByCommit;
  }

  public Set<CommitId> getCommitIds() {
    return refsByCommit.keySet();
  }

  public Set<RefKey> getRefsAt(CommitId commitId) {
    final Set refs = (Set)refsByCommit.get(commitId);
    // Unknown commit ids give an empty set, never null.
    if (refs == null) {
      return Collections.emptySet();
    }
    return refs;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    final RefSnapshot other = (RefSnapshot)obj;

    if (!refsByCommit.equals(other.refsByCommit)) {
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
}
