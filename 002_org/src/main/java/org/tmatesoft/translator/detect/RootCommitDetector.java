/*
 * Handles tail nodes whose parents are all pending by linking the node to its first parent with no
 * branch. A node with no parents, or with any parent that is not pending, gets null.
 */
package org.tmatesoft.translator.detect;

import java.util.List;

import org.tmatesoft.translator.graph.CommitLookup;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.tailsearch.AbstractTailNode;
import org.tmatesoft.translator.tailsearch.TailNode;

public class RootCommitDetector implements BranchDetector {

  @Override
  public TailNode detect(AbstractTailNode node, TranslationPlan repo, CommitLookup commitLookup) {
    final List links = node.getLinks();
    if (links.isEmpty()) {
      return null;
    }
    for (Object link : links) {
      CommitNode _link = (CommitNode) link;
      if (!_link.isPending()) {
        return null;
      }
    }
    // Only the first parent is used, and the branch is left null.
    final CommitNode parent = (CommitNode) links.get(0);
    return new TailNode(node, null, parent);
  }
}
