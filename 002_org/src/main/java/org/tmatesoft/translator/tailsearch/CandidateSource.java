package org.tmatesoft.translator.tailsearch;

import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.TranslationPlan;

/**
 * findTail returns null when no tail is known. TailSequenceSearch then builds candidates for that
 * node.
 */
public interface CandidateSource {
  TranslationPlan getPlan();

  TailNode findTail(CommitNode node);
}
