/*
 * Tree-walk listener that adds the commit id of each visited node's first entry to a collection it
 * was given, skipping nodes marked as replaced; it does nothing when a node ends.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.ChangeSource;
import com.miratra.svngitkit.core.commit.NodeListener;
import com.miratra.svngitkit.core.commit.SvnNode;

import java.util.Collection;

final class CollectingVisitor implements NodeListener {

  final Collection ids;

  CollectingVisitor(Collection ids) {
    super();
    this.ids = ids;
  }

  @Override
  public void onNode(ChangeSource source) {
    SvnNode svnNode = source.getNode(0);
    if (svnNode.isReplaced()) {
      return;
    }
    ids.add(svnNode.getCommitId());
  }

  @Override
  public void onNodeEnd(ChangeSource source) {
  }
}
