/*
 * Keeps commit-rewrite state in memory: forward and reverse id maps, a set of merge sources per
 * commit, skipped ids, a stack of pending ids, a merge flag and the current ref. Pending work is
 * taken from the top of the stack with peek and pop, and marking an id skipped also strips it from
 * the stack. flush does nothing here, and clear empties only the pending stack.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.RefTarget;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class MemoryStateTracker implements StateTracker {

  protected final Map forwardMap;
  protected final Map reverseMap;
  protected final Set skipped;
  protected final Stack pending;
  protected final Map mergeSources;
  protected boolean merging;

  protected RefTarget currentRef;

  public MemoryStateTracker() {
    skipped = new HashSet();
    forwardMap = new HashMap();
    reverseMap = new HashMap();
    pending = new Stack();
    mergeSources = new HashMap();
    merging = false;
  }

  /**
   * Pushes each non-skipped pending id in iteration order, so the last one ends on top; isSkipped
   * is overridable and runs here before any subclass fields are assigned.
   */
  public MemoryStateTracker(final CommitId from, final CommitId to, final Collection pending) {
    this();
    forwardMap.put(from, to);
    for (Iterator i = pending.iterator(); i.hasNext(); ) {
      final CommitId id = (CommitId) i.next();
      if (!isSkipped(id)) {
        this.pending.push(id);
      }
    }
  }

  @Override
  public CommitId getForward(CommitId id) {
    return (CommitId) forwardMap.get(id);
  }

  @Override
  public CommitId getReverse(CommitId id) {
    return (CommitId) reverseMap.get(id);
  }

  @Override
  public boolean hasMergeSource(CommitId id, CommitId sourceId) {
    final Collection sources = (Collection) mergeSources.get(id);
    if (sources == null) {
      return false;
    }
    return sources.contains(sourceId);
  }

  @Override
  public void putForward(CommitId from, CommitId to) {
    forwardMap.put(from, to);
  }

  @Override
  public void putReverse(CommitId from, CommitId to) {
    reverseMap.put(from, to);
  }

  @Override
  public void addMergeSource(CommitId id, CommitId sourceId) {
    // Sets are created lazily per id, so adding the same source twice keeps one entry.
    Collection sources = (Collection) mergeSources.get(id);
    if (sources == null) {
      sources = new HashSet();
      mergeSources.put(id, sources);
    }
    sources.add(sourceId);
  }

  @Override
  public void addSkipped(CommitId id) {
    skipped.add(id);
    // Removes every occurrence of the id, not just the first.
    for (Iterator i = pending.iterator(); i.hasNext(); ) {
      final CommitId p = (CommitId) i.next();
      if (p.equals(id)) {
        i.remove();
      }
    }
  }

  @Override
  public void pop() {
    // Popping an empty stack is a no-op, unlike peek, which throws EmptyStackException when
    // nothing is pending.
    if (pending.size() > 0) {
      pending.pop();
    }
  }

  @Override
  public CommitId peek() {
    return (CommitId) pending.peek();
  }

  @Override
  public void push(CommitId id) {
    pending.push(id);
  }

  @Override
  public void setMerging(boolean value) {
    merging = value;
  }

  @Override
  public boolean hasPending() {
    return pending.size() > 0;
  }

  @Override
  public boolean isMerging() {
    return merging;
  }

  @Override
  public RefTarget getCurrentRef() {
    return currentRef;
  }

  @Override
  public void setCurrentRef(RefTarget target) {
    currentRef = target;
  }

  @Override
  public boolean isSkipped(CommitId id) {
    return skipped.contains(id);
  }

  @Override
  public void flush() {}

  @Override
  public void clear() {
    pending.clear();
  }

  @Override
  public Collection getPending() {
    // Returns the live stack, so changes made by the caller alter the pending work.
    return pending;
  }
}
