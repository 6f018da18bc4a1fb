/*
 * Rates single-parent lineage, and its apply adds nothing. evaluate returns RATING_28 only when
 * the node has exactly one parent and that parent is its natural ancestor. In every other case it
 * returns RATING_0.
 */
package org.tmatesoft.translator.rules;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.branch.MutableTailNode;
import org.tmatesoft.translator.branch.ResultLookup;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.push2.Rating;

public class SameParentRule implements SetupStep {

  @Override
  public void apply(final MutableTailNode node, final RefUpdates updates) {
  }

  @Override
  @NotNull
  public Rating evaluate(final TailNode node, final ResultLookup lookup) {
    /*
     * Same-parent lineage
     */
    if (node.getParentCount() == 1) {
      final CommitNode culprit = node.getNaturalAncestor();
      if (culprit != null) {
        // Compares commit ids rather than node identity, so two distinct node objects for the same
        // commit still match.
        if (node.getParents().get(0).getCommitId().equals(culprit.getCommitId())) {
          return Rating.RATING_28;
        }
      }
    }

    return Rating.RATING_0;
  }

}
