/*
 * Answers tail lookups by asking the wrapped source first and then scanning the slots of one
 * candidate combination. This lets cost rating see the other candidates chosen in the same
 * combination.
 */
package org.tmatesoft.translator.tailsearch;

import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.TranslationPlan;

class CandidateLookup implements CandidateSource {
  private final CandidateSource delegate;
  final CandidateSet candidates;

  CandidateLookup(CandidateSet candidates, CandidateSource delegate) {
    this.candidates = candidates;
    this.delegate = delegate;
  }

  @Override
  public TranslationPlan getPlan() {
    return delegate.getPlan();
  }

  @Override
  public TailNode findTail(CommitNode node) {
    TailNode tail = delegate.findTail(node);
    if (tail != null) {
      return tail;
    }
    // fall back to the candidates of the current combination
    for (TailNode peer : candidates.slots) {
      // A null slot ends the scan at once and returns null, so slots after it are never checked.
      if (peer == null) {
        return null;
      }
      // A candidate matches when its revision equals the node's commit id.
      if (peer.getRevision().equals(node.getCommitId())) {
        return peer;
      }
    }
    return null;
  }
}
