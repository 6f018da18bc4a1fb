/*
 * Branch matcher that targets the revision of the earliest fully resolved snapshot commit. Each
 * matches call records a node at that revision as a candidate, and rejects it only if it is
 * unreachable. findMatch prefers the earliest commit of the given set, then the sorted candidates,
 * and checks each for having the top primary rating on its branch. Candidates accumulate across
 * calls and are sorted in place.
 */
package org.tmatesoft.translator.commitsync;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.tailsearch.AbstractTailNode;
import org.tmatesoft.translator.tailsearch.MutableTailNode;
import org.tmatesoft.translator.tailsearch.TailNode;

public class TargetCommitSelector implements BranchMatcher {
  private final List candidates;
  private final CommitId targetRef;

  public TargetCommitSelector(Set snapshotPushCommits) {
    // The cast assumes the earliest snapshot commit is a MutableTailNode; a set with no resolved
    // commit throws UncheckedKitException.
    MutableTailNode checkoutNode = (MutableTailNode) findEarliestCommit(snapshotPushCommits);
    targetRef = checkoutNode.getRevision();

    candidates = new ArrayList();
  }

  @Override
  public boolean matches(TailNode node) {
    if(targetRef.equals(node.getRevision())) {
      candidates.add(node);

      if(node.isUnreachable()) return false;
    }

    return true;
  }

  @Override
  public TailNode findMatch(Set commits) {
    TailNode earliestNode = (TailNode) findEarliestCommit(commits);

    // An unreachable earliest node is returned as it is, before any rating check.
    if(earliestNode.isUnreachable()) return earliestNode;

    if(isLatestOnRef(earliestNode, commits)) return earliestNode;

    List refCommits = sortedCandidates();
    for(TailNode node : (List<TailNode>) refCommits) {
      if(isLatestOnRef(node, commits)) return node;
    }

    // If no candidate is latest on its ref, the first one in sorted order, the best ranked, is
    // returned; with no candidates the earliest node is returned.
    if(refCommits.isEmpty()) return earliestNode;
    return (TailNode) refCommits.get(0);
  }

  /**
   * A node with no primary branch always counts as latest. Otherwise it loses only to another
   * resolved node on the same branch with a strictly higher primary rating, so it survives ties.
   */
  private boolean isLatestOnRef(TailNode node, Set commits) {
    RefKey targetRef = node.getPrimaryBranch();
    if(targetRef == null) return true;

    for(TailNode allCommit : (Set<TailNode>) commits) {
      if(!allCommit.allResolved()) continue;
      if(node.equals(allCommit)) continue;
      if(!targetRef.equals(allCommit.getPrimaryBranch())) continue;
      if(node.getPrimaryRating() < allCommit.getPrimaryRating()) return false;
    }

    return true;
  }

  private List sortedCandidates() {
    Collections.sort(candidates, new CommitOrderComparator(this));
    return candidates;
  }

  private AbstractTailNode findEarliestCommit(Set commits) {
    Log.check(!commits.isEmpty());

    AbstractTailNode checkoutSvnCommit = null;
    for(AbstractTailNode commit : (Set<AbstractTailNode>) commits) {
      if(!commit.allResolved()) continue;

      if(checkoutSvnCommit == null) {
        checkoutSvnCommit = commit;
        continue;
      }

      // Strict greater-than keeps the first commit seen among equal commit times.
      if(checkoutSvnCommit.getRepo().getCommitTime() > commit.getRepo().getCommitTime()) {
        checkoutSvnCommit = commit;
        continue;
      }
    }

    if(checkoutSvnCommit == null) throw new com.miratra.svngitkit.core.error.UncheckedKitException("Failed to find git commit to push");

    return checkoutSvnCommit;
  }
}
