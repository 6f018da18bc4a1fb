/*
 * Contract for the state of a commit rewrite: forward and reverse id maps, merge sources, skipped
 * ids, a stack of pending ids reached through push, peek and pop, a merge flag and the current
 * ref, with flush and clear left to each implementation.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.RefTarget;

import java.util.Collection;

public interface StateTracker {

  CommitId getForward(CommitId id);

  CommitId getReverse(CommitId id);

  boolean hasMergeSource(CommitId id, CommitId sourceId);

  void putForward(CommitId id, CommitId gitId);

  void putReverse(CommitId id, CommitId gitId);

  void addMergeSource(CommitId id, CommitId sourceId);

  boolean isSkipped(CommitId id);

  void addSkipped(CommitId id);

  void pop();

  CommitId peek();

  void push(CommitId id);

  void flush();

  void setMerging(boolean merging);

  void clear();

  boolean hasPending();

  boolean isMerging();

  RefTarget getCurrentRef();

  void setCurrentRef(RefTarget target);

  Collection getPending();

  /**
   * Alias of getForward; like every default method here, it only forwards, so implementations
   * override the core members and the aliases follow.
   */
  default CommitId resolve(CommitId id) {
    return getForward(id);
  }

  // The members above under the names the rebase code uses (twin 001 CommitMap: getForward,
  // getBackward, hasDependency, putForward, putBackward, addDependency, isProcessed,
  // markProcessed, getPending).

  default CommitId getRewritten(CommitId id) {
    return getForward(id);
  }

  default CommitId getNewRootParent(CommitId id) {
    return getReverse(id);
  }

  default boolean isLinked(CommitId id, CommitId sourceId) {
    return hasMergeSource(id, sourceId);
  }

  default void putRewritten(CommitId id, CommitId gitId) {
    putForward(id, gitId);
  }

  default void putNewRootParent(CommitId id, CommitId gitId) {
    putReverse(id, gitId);
  }

  default void link(CommitId id, CommitId sourceId) {
    addMergeSource(id, sourceId);
  }

  /**
   * isDone and markDone map to the skipped set, so in the in-memory tracker a done commit is also
   * dropped from pending by addSkipped.
   */
  default boolean isDone(CommitId id) {
    return isSkipped(id);
  }

  default void markDone(CommitId id) {
    addSkipped(id);
  }

  default Collection getCommitsToPreserve() {
    return getPending();
  }
}
