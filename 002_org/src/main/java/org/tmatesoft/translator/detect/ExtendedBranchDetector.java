/*
 * Assigns a tail node to a branch when exactly one of its parent commits resolves to an unmapped
 * source-graph ref. That ref must also sit on the node itself, in the target graph or in its
 * skipped links. Nodes that already hold a branch or shelf ref are declined. resolveBranch,
 * branchFor and isOnBranch narrow each parent to at most one candidate ref.
 */
package org.tmatesoft.translator.detect;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.graph.CommitLink;
import org.tmatesoft.translator.graph.CommitLookup;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.PushedCommit;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.tailsearch.AbstractTailNode;
import org.tmatesoft.translator.tailsearch.TailNode;

public class ExtendedBranchDetector implements BranchDetector {

  @Override
  public TailNode detect(AbstractTailNode node, TranslationPlan plan, CommitLookup commitLookup) {
    final Set flags = node.filterByKind(new RefType[0]);
    for (Object o : flags) {
      RefKey key = (RefKey) o;
      // Returns null, meaning not applicable, as soon as any branch or shelf ref is found on the
      // node.
      if (key.isBranch() || key.isShelf())
        return null;
    }

    final CommitNode nodeCommit = node.getCommit();
    List targets = new ArrayList();
    final List links = node.getLinks();
    for (Object o : links) {
      CommitNode parent = (CommitNode) o;
      RefKey branch = branchFor(parent, plan);
      // Each qualifying parent yields one TailNode that links the node to that parent's branch.
      if (branch != null && isOnBranch(nodeCommit, branch, plan)) targets.add(new TailNode(node, branch, parent));
    }
    // No qualifying parent, or several, is ambiguous; only a single one produces a result.
    if (targets.size() != 1) {
      return null;
    }
    return (TailNode) targets.get(0);
  }

  /**
   * Returns a branch only if it has no mapping yet. For deeper parents, exactly one untranslated
   * ancestor must be on it.
   */
  private RefKey branchFor(CommitNode parent, TranslationPlan plan) {
    RefKey _branch = resolveBranch(parent, plan);
    if (_branch == null) {
      return null;
    }
    if (plan.hasMapping(_branch)) {
      return null;
    }
    // A direct parent at depth 1 needs no ancestor check.
    if (parent.getDepth() == 1) {
      return _branch;
    }
    // For example, if two untranslated ancestors carry the branch, count reaches 2 and the branch
    // is rejected, as it is when none carry it.
    int count = 0;
    final Set ancestors = parent.getAncestors();
    for (Object o : ancestors) {
      CommitNode ancestor = (CommitNode) o;
      if (ancestor.isTranslated()) {
        continue;
      }
      if (isOnBranch(ancestor, _branch, plan)) {
        ++count;
      }
    }
    return count == 1 ? _branch : null;
  }

  /**
   * True if the target graph has the ref at this commit, or if any skipped link of the commit
   * lists it among its flags.
   */
  private boolean isOnBranch(CommitNode node, RefKey flag, TranslationPlan plan) {
    final Set<RefKey> sets = plan.getTargetGraph().getRefsAt(node.getCommitId());
    if (sets.contains(flag)) {
      return true;
    }
    final Set<CommitLink> skipped = node.getSkipped();
    for (CommitLink entry : skipped) {
      final Set<RefKey> flags = entry.getFlags();
      if (flags.contains(flag)) {
        return true;
      }
    }
    return false;
  }

  private RefKey resolveBranch(CommitNode node, TranslationPlan plan) {
    final Set refKeys = plan.getSourceGraph().getRefsAt(node.getCommitId());
    if (refKeys.isEmpty()) {
      return null;
    }
    // A single ref is taken as is, even without push information.
    if (refKeys.size() == 1) {
      return (RefKey) refKeys.iterator().next();
    }

    // several refs: pick the one the commit was pushed to
    final PushedCommit pushedCommit = node.getPushedCommit();
    // Without a pushed commit, several refs cannot be told apart, so the result is null. It is
    // also null when no ref name equals the pushed Git reference.
    if (pushedCommit == null) {
      return null;
    }
    for (Object refKey : refKeys) {
      RefKey key = (RefKey) refKey;
      if (key.getName().equals(pushedCommit.getRef().getGitReference())) {
        return key;
      }
    }
    return null;
  }

}
