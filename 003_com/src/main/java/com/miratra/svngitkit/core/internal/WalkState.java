/*
 * Collects start commits, a filter and an ordering flag for one RevWalk on the context's
 * repository, and commits() hands them out as a CommitWalkIterator over this object.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.internal.iteration.CommitProvider;

import java.util.Iterator;
import java.util.Stack;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class WalkState implements CommitProvider {

  final RevWalk walk;
  /**
   * Start commits accumulate here in insertion order; addStart looks the id up in the walk without
   * parsing it.
   */
  final Stack pending;
  RevFilter filter;
  boolean reverseOrder;

  public WalkState(final GitContext context) {
    this.walk = new RevWalk(context.getRepository());
    this.pending = new Stack();
    this.filter = RevFilter.NONE;
    this.reverseOrder = false;
  }

  @Override
  public Iterator commits() {
    return new CommitWalkIterator(this);
  }

  public void setFilter(final RevFilter filter) {
    this.filter = filter;
  }

  public void setReverseOrder(final boolean reverseOrder) {
    this.reverseOrder = reverseOrder;
  }

  public void addStart(final CommitId id) {
    pending.add(walk.lookupCommit(id.getObjectId()));
  }

  public void addCommit(final RevCommit commit) {
    pending.add(commit);
  }

  /**
   * Disposes only the walk; pending keeps its references, which came from that walk.
   */
  public void dispose() {
    walk.dispose();
  }
}
