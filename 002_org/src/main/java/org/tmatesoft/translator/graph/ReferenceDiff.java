/*
 * Compares two ref snapshots and splits references into unmodified ones and modifications from an
 * old commit to a new one. compare builds both collections in two passes, and the resulting object
 * holds them read-only.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ReferenceDiff {
  public static ReferenceDiff compare(RefSnapshot oldRepo, RefSnapshot newRepo) {
    final Map modifications = new LinkedHashMap();
    final Set unmodified = new LinkedHashSet();

    for (CommitId commitId : (Set<CommitId>)oldRepo.getCommitIds()) {
      final Set oldRefs = oldRepo.getRefsAt(commitId);
      final Set newRefs = newRepo.getRefsAt(commitId);

      for (RefKey oldRef : (Set<RefKey>)oldRefs) {
        // A ref is unmodified only if the new snapshot has the same key at the same commit id.
        // Otherwise it is first recorded as deleted.
        if (newRefs.contains(oldRef)) {
          unmodified.add(oldRef);
        } else {
          modifications.put(oldRef, new ReferenceModification(commitId, null));
        }
      }
    }

    for (CommitId commitId : (Set<CommitId>)newRepo.getCommitIds()) {
      final Set refs = newRepo.getRefsAt(commitId);
      for (RefKey ref : (Set<RefKey>)refs) {
        // Refs found unchanged in the first pass are skipped, so they never turn into
        // modifications.
        if (unmodified.contains(ref)) {
          continue;
        }
        final ReferenceModification existing = (ReferenceModification)modifications.get(ref);
        final ReferenceModification modification;
        if (existing == null) {
          modification = new ReferenceModification(null, commitId);
        } else {
          // Example: branch main at c1 before and c2 after is stored as deleted (c1, none) in the
          // first pass, then replaced here by moved (c1, c2). A ref found only in the new snapshot
          // becomes added (none, c2).
          modification = new ReferenceModification(existing.getOldCommit(), commitId);
        }

        modifications.put(ref, modification);
      }
    }

    return new ReferenceDiff(unmodified, modifications);
  }

  private final Set unmodified;
  private final Map modifications;

  ReferenceDiff(Set unmodified, Map modifications) {
    // Read-only views, so callers of getUnmodified and getModifications cannot change the diff.
    this.unmodified = Collections.unmodifiableSet(unmodified);
    this.modifications = Collections.unmodifiableMap(modifications);
  }

  public Set getUnmodified() {
    return unmodified;
  }

  public boolean isUnmodified(RefKey key) {
    return unmodified.contains(key);
  }

  public Map<RefKey, ReferenceModification> getModifications() {
    return modifications;
  }

  public Set getDeleted() {
    // Builds a fresh set on each call, in the order the modifications were recorded.
    final Set deleted = new LinkedHashSet();
    for (Iterator iterator = modifications.entrySet().iterator(); iterator.hasNext();) {
      final Map.Entry entry = (Map.Entry)iterator.next();
      if (((ReferenceModification)entry.getValue()).isDeleted()) {
        deleted.add(entry.getKey());
      }
    }
    return Collections.unmodifiableSet(deleted);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    final ReferenceDiff other = (ReferenceDiff)obj;

    if (!unmodified.equals(other.unmodified)) {
      return false;
    }
    if (!modifications.equals(other.modifications)) {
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
    final StringBuilder builder = new StringBuilder();
    builder.append("ReferenceDiff");
    builder.append("[not modified = ").append(unmodified);
    builder.append(", modifications = ").append(modifications);
    builder.append(']');
    return builder.toString();
  }
}
