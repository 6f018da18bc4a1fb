/*
 * Branch matcher that accepts every reachable tail node and picks the best fully resolved node
 * from a candidate set. matches rejects only unreachable nodes. findMatch scans the set once and
 * keeps a running winner by pairwise comparison.
 */
package org.tmatesoft.translator.commitsync;

import com.miratra.svngitkit.core.internal.Log;

import java.util.Set;

import org.tmatesoft.translator.tailsearch.TailNode;

public class CommitSelector implements BranchMatcher {

  @Override
  public boolean matches(TailNode node) {
    if(node.isUnreachable()) return false;

    return true;
  }

  @Override
  public TailNode findMatch(Set candidates) {
    Log.check(!candidates.isEmpty());

    TailNode best = null;

    for(TailNode node : (Set<TailNode>) candidates) {
      // Unresolved nodes are skipped, so if none are resolved, best stays null when it reaches the
      // final Log.check.
      if(!node.allResolved()) continue;

      if(best == null) {
        best = node;
        continue;
      }

      best = pickBetter(best, node);
    }

    return (TailNode) Log.check(best);

  }

  /**
   * A tie on total rating falls to ancestor rating before primary rating, the reverse of
   * CommitOrderComparator's order. After that the later commit time wins, and a full tie keeps
   * first, the node seen earlier in iteration.
   */
  private TailNode pickBetter(TailNode first, TailNode second) {
    if(first.getTotalRating() > second.getTotalRating()) return first;
    if(first.getTotalRating() < second.getTotalRating()) return second;

    if(first.getAncestorRating() > second.getAncestorRating()) return first;
    if(first.getAncestorRating() < second.getAncestorRating()) return second;

    if(first.getPrimaryRating() > second.getPrimaryRating()) return first;
    if(first.getPrimaryRating() < second.getPrimaryRating()) return second;

    if(first.getRepo().getCommitTime() > second.getRepo().getCommitTime()) return first;
    if(first.getRepo().getCommitTime() < second.getRepo().getCommitTime()) return second;

    return first;
  }
}
