/*
 * Scores a tail node 28 when its only link has the same commit id as its natural ancestor, and
 * NONE otherwise. apply proposes nothing, so this rule only rates candidates proposed elsewhere.
 */
package org.tmatesoft.translator.rule;

import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.tailsearch.MutableTailNode;
import org.tmatesoft.translator.tailsearch.CandidateSource;
import org.tmatesoft.translator.tailsearch.TailNode;

/**
 * Rates tail nodes whose single link is their natural ancestor.
 */
public class SingleEdgeRule implements NodeRule {

  @Override
  public void apply(MutableTailNode node, TranslationPlan context) {
    // no candidates
  }

  @Override
  public Rating rate(TailNode node, CandidateSource context) {
    if (node.getLinkCount() == 1) {
      CommitNode child = node.getNaturalAncestor();
      if (child != null) {
        // Compares commit ids rather than node identity, so a different node object for the same
        // commit still matches.
        if (node.getLinks().get(0).getCommitId().equals(child.getCommitId())) {
          return Rating.CAP_28;
        }
      }
    }
    return Rating.NONE;
  }
}
