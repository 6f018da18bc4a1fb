/*
 * Records where a reference pointed before and after an update, with null meaning absent, and
 * classifies the change as added, deleted or moved.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.fetch.CommitId;

public class ReferenceModification {
  private CommitId oldCommit;
  private CommitId newCommit;

  public ReferenceModification(CommitId oldCommit, CommitId newCommit) {
    // At least one side must be set; both null fails the state check.
    Log.checkState(oldCommit != null || newCommit != null);
    this.oldCommit = oldCommit;
    this.newCommit = newCommit;
  }

  public CommitId getOldCommit() {
    return oldCommit;
  }

  public CommitId getNewCommit() {
    return newCommit;
  }

  public boolean isAdded() {
    return oldCommit == null && newCommit != null;
  }

  public boolean isDeleted() {
    return oldCommit != null && newCommit == null;
  }

  public boolean isMoved() {
    // Both sides set to the same commit is none of added, deleted or moved, and toString reports
    // it as invalid.
    return oldCommit != null && newCommit != null &&
        ! oldCommit.equals(newCommit);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    final ReferenceModification other = (ReferenceModification)obj;

    // Null-aware comparison, since either side may be null.
    if (oldCommit != null ? !oldCommit.equals(other.oldCommit) : other.oldCommit != null) {
      return false;
    }
    if (newCommit != null ? !newCommit.equals(other.newCommit) : other.newCommit != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = oldCommit != null ? oldCommit.hashCode() : 0;
    result = 31 * result + (newCommit != null ? newCommit.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {    
    if (isAdded()) {
      return "[added " + newCommit + ']';
    }
    if (isMoved()) {
      return "[moved " + oldCommit + " -> " + newCommit + ']';
    }
    if (isDeleted()) {
      return "[deleted " + oldCommit + ']';
    }
    return "[invalid reference modification]";
  }
}
