/*
 * Rates a commit's own refs. apply adds every ref of the node as a candidate with the rating from
 * resultFor. evaluate returns that same rating for the primary branch only when the branch is
 * among the node's refs, so both paths share one table.
 */
package org.tmatesoft.translator.rules;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.branch.MutableTailNode;
import org.tmatesoft.translator.branch.ResultLookup;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.Rating;

/**
 * Shelves and branches rate 8192 outright; other refs are rated by how the commit's child edges relate
 * to its parent edges.
 */
public class LinkTypeRule implements RuleStep {

  @Override
  public void apply(MutableTailNode node, RefUpdates updates) {
    for (Ref2 ref : node.getRefs()) {
      Rating rating = resultFor(node.getCommit(), ref);
      if (rating != null) {
        node.addCandidate(Assignment.of(ref, rating));
      }
    }
  }

  @NotNull
  @Override
  public Rating evaluate(TailNode node, ResultLookup lookup) {
    Set<Ref2> branches = node.getRefs();
    Ref2 branch = node.getPrimaryBranch();

    // Returns RATING_0 both when the primary branch is null and when it is not among the node's
    // refs.
    if (branch != null && branches.contains(branch)) {
      return resultFor(node.getCommit(), branch);
    }

    return Rating.RATING_0;
  }

  private Rating resultFor(CommitNode node, Ref2 involved) {
    final Rating rating;
    // A shelf or branch never reaches classify, so its rating does not depend on the commit's
    // edges.
    if (involved.isShelf() || involved.isBranch()) {
      rating = Rating.RATING_8192;
    } else {
      rating = classify(node);
    }
    return rating;
  }

  private Rating classify(CommitNode node) {
    /*
     * Rates by how the commit's child edges relate to its parent edges
     */
    final Rating rating;
    // The empty test comes first, so a commit with neither child nor parent edges gets
    // RATING_1024_B rather than RATING_12. Equal edge collections give RATING_12, and any other
    // non-empty set gives RATING_128.
    if (node.getChildEdges().isEmpty()) {
      rating = Rating.RATING_1024_B;
    } else if (node.getChildEdges().equals(node.getParentEdges())) {
      rating = Rating.RATING_12;
    } else {
      rating = Rating.RATING_128;
    }
    return rating;
  }

}
