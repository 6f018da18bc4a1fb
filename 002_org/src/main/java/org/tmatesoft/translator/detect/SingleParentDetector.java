/*
 * Accepts a tail node in a plain chain and gives it the single ref found at its parent. The checks
 * run in order: one ancestor and one descendant, no branch or shelf ref on the node, one parent
 * link, exactly one skipped link on that parent, and one source-graph ref there with no mapping
 * yet. Any failed check returns null.
 */
package org.tmatesoft.translator.detect;

import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.graph.CommitLink;
import org.tmatesoft.translator.graph.CommitLookup;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.tailsearch.AbstractTailNode;
import org.tmatesoft.translator.tailsearch.TailNode;

public class SingleParentDetector implements BranchDetector {

  @Override
  public TailNode detect(AbstractTailNode node, TranslationPlan repo, CommitLookup commitLookup) {
    final List descendants = node.getDescendants();
    final Set ancestors = node.getAncestors();
    if (ancestors.size() != 1) {
      return null;
    } else if (descendants.size() != 1) {
      return null;
    }

    final Set<RefKey> flags = node.filterByKind(new RefType[0]);
    for (RefKey key : flags) {
      if (key.isBranch() || key.isShelf())
        return null;
    }

    final List links = node.getLinks();
    // Log.check receives whether there is exactly one parent link, with a message giving the count
    // and the node's revision.
    com.miratra.svngitkit.core.internal.Log.check(links.size() == 1, "Unexpected count of parents " + links.size()
        + " for commit " + node.getRevision());
    final CommitNode parent = (CommitNode) links.get(0);

    final Set<CommitLink> linkSkipped = parent.getSkipped();
    if (linkSkipped.size() != 1) {
      return null;
    }

    // Several refs at the parent are ambiguous and none leaves nothing to assign, so both cases
    // return null.
    final Set<RefKey> flagSet = repo.getSourceGraph().getRefsAt(parent.getCommitId());
    if (flagSet.size() != 1) {
      return null;
    }

    final RefKey key = flagSet.iterator().next();
    // A ref that already has a mapping is not assigned again.
    if (repo.hasMapping(key)) {
      return null;
    }
    return new TailNode(node, key, parent);
  }
}
