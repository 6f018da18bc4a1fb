/*
 * Declares the same apply and rate pair as Rule: apply adds candidates to a mutable tail node, and
 * rate scores a tail node against a candidate source.
 */
package org.tmatesoft.translator.rule;

import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.tailsearch.MutableTailNode;
import org.tmatesoft.translator.tailsearch.CandidateSource;
import org.tmatesoft.translator.tailsearch.TailNode;

public interface NodeRule {
  void apply(MutableTailNode node, TranslationPlan context);

  Rating rate(TailNode node, CandidateSource context);
}
