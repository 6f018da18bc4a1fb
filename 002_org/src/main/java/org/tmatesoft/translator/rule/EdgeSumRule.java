/*
 * Passes on branch candidates from a tail node's ancestor links. apply copies every child
 * candidate of each ancestor onto the node with its original weight. rate feeds the weights of
 * those children whose branch equals the node's primary branch into a MaxCandidate and returns its
 * average.
 */
package org.tmatesoft.translator.rule;

import org.tmatesoft.translator.graph.CommitLink;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.MaxCandidate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.tailsearch.MutableTailNode;
import org.tmatesoft.translator.tailsearch.CandidateSource;
import org.tmatesoft.translator.tailsearch.TailNode;

public class EdgeSumRule implements Rule {

  @Override
  public void apply(MutableTailNode node, TranslationPlan plan) {
    for (CommitLink ancestor : node.getAncestors()) {
      for (BranchCandidate child : ancestor.getChildren()) {
        node.addCandidate(child);
      }
    }
  }

  @Override
  public Rating rate(TailNode node, CandidateSource context) {
    MaxCandidate best = new MaxCandidate();
    for (CommitLink ancestor : node.getAncestors()) {
      for (BranchCandidate child : ancestor.getChildren()) {
        if (child.getBranch().equals(node.getPrimaryBranch())) {
          best.add(child.getWeight());
        }
      }
    }
    return best.average();
  }
}
