package org.tmatesoft.translator.rule;

import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.tailsearch.MutableTailNode;
import org.tmatesoft.translator.tailsearch.CandidateSource;
import org.tmatesoft.translator.tailsearch.TailNode;

/**
 * A rule that proposes branch candidates for {@link TailNode tail nodes} and rates them.
 */
public interface Rule {
  /**
   * Adds this rule's candidates to the tail node.
   *
   * @param node tail node to add candidates to
   * @param plan translation plan
   */
  void apply(MutableTailNode node, TranslationPlan plan);

  /**
   * Rates the tail node's primary branch; NONE means this rule sees no match.
   */
  Rating rate(TailNode node, CandidateSource context);
}
