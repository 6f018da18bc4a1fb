/*
 * Rates the refs of a tail node by kind: shelves and branches get 8192, and other refs are rated
 * by how the node's commit relates its skipped links to its links. apply adds a candidate for each
 * ref in the node's filtered set. rate returns the same rating for the primary branch when that
 * branch is in the set, and NONE otherwise.
 */
package org.tmatesoft.translator.rule;

import java.util.Set;

import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.tailsearch.MutableTailNode;
import org.tmatesoft.translator.tailsearch.CandidateSource;
import org.tmatesoft.translator.tailsearch.TailNode;

public class CategoryRule implements Rule {

  @Override
  public void apply(MutableTailNode node, TranslationPlan plan) {
    Set<RefKey> mapped = node.filterByKind(new RefType[0]);
    for (RefKey ref : mapped) {
      Rating rating = ratingFor(node.getCommit(), ref);
      if (rating != null) {
        node.addCandidate(BranchCandidate.of(ref, rating));
      }
    }
  }

  @Override
  public Rating rate(TailNode node, CandidateSource context) {
    Set<RefKey> mapped = node.filterByKind(new RefType[0]);
    RefKey primary = node.getPrimaryBranch();
    return primary != null && mapped.contains(primary)
      ? ratingFor(node.getCommit(), primary)
      : Rating.NONE;
  }

  private Rating ratingFor(CommitNode node, RefKey ref) {
    // shelves and branches get the top rating, other refs are rated by the commit's links
    return ref.isShelf() || ref.isBranch()
      ? Rating.CAP_8192
      : ratingByLinks(node);
  }

  private Rating ratingByLinks(CommitNode node) {
    // No skipped links gives 1024, skipped links equal to all links give 12, and a partial skip
    // gives 128.
    if (node.getSkipped().isEmpty()) {
      return Rating.CAP_1024_B;
    }
    if (node.getSkipped().equals(node.getLinks())) {
      return Rating.CAP_12;
    }
    return Rating.CAP_128;
  }
}
