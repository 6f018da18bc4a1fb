/*
 * Binds parentless tail nodes to the master branch when the repository layout has a binding for
 * it. apply adds that branch as a candidate at RATING_3072_B and registers a child visitable over
 * the pending commits of height zero. evaluate starts from the same RATING_3072_B and lowers it
 * once for every other such root committed earlier than this node. Nodes with parents get no
 * candidate from apply and RATING_0 from evaluate.
 */
package org.tmatesoft.translator.rules;


import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.branch.MutableTailNode;
import org.tmatesoft.translator.branch.NodeVisitable;
import org.tmatesoft.translator.branch.NodeVisitor;
import org.tmatesoft.translator.branch.ResultLookup;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.Rating;

public class BranchRule implements RuleStep {

  /**
   * Subtracted once per earlier root; for example, with two earlier roots the result is
   * RATING_3072_B minus twice BRANCH_FLAG.
   */
  private static final int BRANCH_FLAG = 0x80;

  private final RepositoryLayout settings;

  public BranchRule(RepositoryLayout settings) {
    this.settings = settings;
  }

  /**
   * A null result makes apply add nothing, so without a master binding parentless nodes get
   * neither a candidate nor a child.
   */
  @Nullable
  private Ref2 findBranch() {
    if (settings.hasBinding(com.miratra.svngitkit.core.fetch.Ref2.master)) {
      return Ref2.of(com.miratra.svngitkit.core.fetch.Ref2.master, RefType.BRANCH);
    }
    return null;
  }

  @Override
  public void apply(final MutableTailNode node, final RefUpdates updates) {
    // only nodes without parents are bound to the default branch
    if (node.getParentCount() != 0) {
      return;
    }

    final Ref2 branch = findBranch();
    if (branch == null) {
      return;
    }

    node.addCandidate(Assignment.of(branch, Rating.RATING_3072_B));
    // The pending nodes are read from updates when accept runs, not when apply runs.
    node.addChild(new NodeVisitable() {
      @Override
      public void accept(NodeVisitor visitor) {
        for (CommitNode commit : updates.getPendingNodes()) {
          if (commit.getHeight() == 0) {
            visitor.visitCommit(commit);
          }
        }
      }
    });
  }

  @Override
  @NotNull
  public Rating evaluate(final TailNode node, final ResultLookup lookup) {
    if (node.getParentCount() != 0) {
      return Rating.RATING_0;
    }

    // Pending commits of height zero that have no tail node in the lookup are skipped and never
    // lower the rating.
    final List<TailNode> rootList = new ArrayList<TailNode>(2);
    for (CommitNode commit : lookup.context().getPendingNodes()) {
      if (commit.getHeight() != 0) {
        continue;
      }
      TailNode root = lookup.find(commit);
      if (root != null) {
        rootList.add(root);
      }
    }

    Rating result = Rating.RATING_3072_B;
    // The comparison is strict, so a root with the same commit time, including this node itself,
    // costs nothing.
    for (TailNode root : rootList) {
      // Each root committed earlier than this node costs one BRANCH_FLAG, so the default branch
      // prefers the earliest root.
      if (root.getGraph().getCommitTime() < node.getGraph().getCommitTime()) {
        result = result.subtract(BRANCH_FLAG);
      }
    }
    return result;
  }

}
