/*
 * Offers the mapped master branch as a 3072-rated candidate for tail nodes without links, and
 * scores such nodes lower the more active tails are older than them. apply and rate both return
 * early for linked nodes. apply also needs master to be mapped in the layout, while rate reads the
 * plan's pending index-0 nodes and the tails the candidate source holds for them.
 */
package org.tmatesoft.translator.rule;

import com.miratra.svngitkit.core.fetch.Ref2;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.tailsearch.MutableTailNode;
import org.tmatesoft.translator.tailsearch.CandidateSource;
import org.tmatesoft.translator.tailsearch.TailNode;
import org.tmatesoft.translator.chook.RepositoryLayout;

/**
 * Proposes the mapped default branch for tail nodes without links.
 */
public class BranchRule implements Rule {

  /**
   * Subtracted once per older active tail, so 24 older tails bring 3072 down to NONE.
   */
  private static final int PENALTY = 128;

  private final RepositoryLayout config;

  public BranchRule(RepositoryLayout config) {
    this.config = config;
  }

  private RefKey branchRef() {
    if (config.isMapped(Ref2.master)) {
      return RefKey.of(Ref2.master, RefType.BRANCH);
    }
    // Null tells apply that master is not mapped, and then no candidate or callback is added.
    return null;
  }

  @Override
  public void apply(MutableTailNode node, TranslationPlan plan) {
    // apply rule only to tail nodes that have no links
    if (node.getLinkCount() != 0) {
      return;
    }
    RefKey ref = branchRef();
    if (ref == null) {
      return;
    }
    node.addCandidate(BranchCandidate.of(ref, Rating.CAP_3072_B));
    node.addChild(new BranchCallback(this, plan));
  }

  @Override
  public Rating rate(TailNode node, CandidateSource context) {
    if (node.getLinkCount() != 0) {
      return Rating.NONE;
    }
    List<TailNode> activeTails = new ArrayList<TailNode>(2);
    for (CommitNode headNode : context.getPlan().getPendingNodes()) {
      // respect only nodes with index 0
      if (headNode.getIndex() != 0) {
        continue;
      }
      // Pending heads that have no tail in the source are ignored.
      TailNode tailNode = context.findTail(headNode);
      if (tailNode != null) {
        activeTails.add(tailNode);
      }
    }
    Rating best = Rating.CAP_3072_B;
    for (TailNode other : activeTails) {
      // each tail with an older revision lowers the rating
      if (other.getRepo().getCommitTime() < node.getRepo().getCommitTime()) {
        best = best.reduce(PENALTY);
      }
    }
    return best;
  }
}
