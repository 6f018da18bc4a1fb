/*
 * Breadth-first walk that starts at one change's from-commit and keeps a RefDepthCalculator for
 * each CommitId it reaches. Each expand call replaces the frontier with the from-commits of the
 * current frontier's child edges and updates their states on the way. BlameMerger compares these
 * state maps between candidates.
 */
package org.tmatesoft.translator.merge;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.push.CommitEdge;
import org.tmatesoft.translator.push.CommitNode;

class ChangeCandidate {
  private static final int MAX_GROUP_SIZE = 256;

  /**
   * sources stays null until the first expand call seeds it; states is passed into every
   * RefDepthCalculator update.
   */
  CommitEdge change;
  Set<CommitNode> sources;
  Map<CommitId, RefDepthCalculator> states;
  private boolean settled;
  final BlameMerger owner;

  ChangeCandidate(BlameMerger owner, CommitEdge change) {
    this.owner = owner;
    this.change = change;
    this.sources = null;
    this.states = new HashMap<CommitId, RefDepthCalculator>();
    this.settled = false;
  }

  /** Moves the frontier one step further; returns false once nothing more can be reached. */
  final boolean expand() {
    if (this.settled) {
      return false;
    }
    // The first call only seeds the frontier and reports progress without walking further.
    if (this.sources == null) {
      seed();
      return true;
    }
    if (this.sources.isEmpty()) {
      return false;
    }
    // Stops growing once more than 256 commits have states, which keeps the walk bounded.
    if (this.states.size() > MAX_GROUP_SIZE) {
      return false;
    }
    Set<CommitNode> nextSources = new HashSet<CommitNode>();
    for (Iterator<CommitNode> sourceIterator = this.sources.iterator(); sourceIterator.hasNext(); ) {
      CommitNode source = sourceIterator.next();
      for (CommitEdge edge : source.getChildEdges()) {
        nextSources.add(lookupSource(edge));
      }
    }
    this.sources = nextSources;
    return true;
  }

  private void seed() {
    this.sources = new HashSet<CommitNode>();
    CommitNode head = lookupSource(this.change);
    this.sources.add(head);
  }

  private CommitNode lookupSource(CommitEdge edge) {
    CommitNode source = edge.getFromCommit();
    // A commit reached again reuses its state, but updateFrom still runs for each edge that leads
    // to it.
    RefDepthCalculator state = this.states.get(source.getCommitId());
    if (state == null) {
      state = new RefDepthCalculator(this.owner, source);
      this.states.put(source.getCommitId(), state);
    }
    state.updateFrom(edge, this.states);
    return source;
  }

  boolean knows(CommitId sourceId) {
    return this.states.containsKey(sourceId);
  }

  public void settle() {
    this.settled = true;
  }
}
