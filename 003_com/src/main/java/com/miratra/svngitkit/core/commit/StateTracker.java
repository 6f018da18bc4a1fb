package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.RefTarget;

import java.util.Collection;

/**
 * Holds the progress of a replace commit operation. pending acts as a stack through push, peek and
 * pop.
 */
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

  /**
   * Persists the current state; an in-memory tracker may do nothing here.
   */
  void flush();

  void setMerging(boolean merging);

  void clear();

  boolean hasPending();

  boolean isMerging();

  RefTarget getCurrentRef();

  void setCurrentRef(RefTarget target);

  Collection getPending();

  default CommitId resolve(CommitId id) {
    return getForward(id);
  }
}
