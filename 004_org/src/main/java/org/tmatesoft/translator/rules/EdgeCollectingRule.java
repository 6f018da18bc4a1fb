/*
 * Copies the branch candidates carried on each of a node's links into the node. It rates the node
 * by the highest score among those candidates whose branch equals the node's primary branch.
 */
package org.tmatesoft.translator.rules;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.branch.MutableTailNode;
import org.tmatesoft.translator.branch.ResultLookup;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.push.CommitEdge;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.MaxRating;
import org.tmatesoft.translator.push2.Rating;

public class EdgeCollectingRule implements RuleStep {

  @Override
  public void apply(MutableTailNode node, RefUpdates updates) {
    for (CommitEdge link : node.getLinks()) {
      for (Assignment change : link.getBranchCandidates()) {
        node.addCandidate(change);
      }
    }
  }

  @Override
  @NotNull
  public Rating evaluate(TailNode node, ResultLookup lookup) {
    final MaxRating rating = new MaxRating();
    for (CommitEdge link : node.getLinks()) {
      for (Assignment change : link.getBranchCandidates()) {
        // noinspection ConstantConditions
        if (change.getBranch().equals(node.getPrimaryBranch())) {
          rating.accumulate(change.getScore());
        }
      }
    }
    return rating.result();
  }

}
