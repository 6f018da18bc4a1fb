/*
 * Holds the resolved result for one commit: the chosen primary branch (which may be null), the
 * natural ancestor, and two ratings. BranchResolver writes the ratings through package-private
 * setters. getTotalRating adds the two ratings unless either one is MAX_VALUE, in which case the
 * node counts as saturated and the total is MAX_VALUE. getOtherBranches and getOtherAncestors
 * return the refs and parents left after removing the primary branch and the natural ancestor.
 */
package org.tmatesoft.translator.branch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.Ref2;

public class TailNode extends BaseTailNode {

  @Nullable
  private final Ref2 primaryBranch;

  @Nullable
  private final CommitNode naturalAncestor;

  /**
   * Both ratings start at 0 and change only through the setters.
   */
  private int primaryRating;
  private int ancestorRating;

  public TailNode(CommitNode commit, CommitInfo graph, Set<Ref2> refs, @Nullable Ref2 primaryBranch, @Nullable CommitNode naturalAncestor) {
    super(commit, graph, refs);

   this.primaryBranch = primaryBranch;
   this.naturalAncestor = naturalAncestor;
   this.primaryRating = 0;
   this.ancestorRating = 0;
  }

  public TailNode(BaseTailNode base, @Nullable Ref2 primaryBranch, @Nullable CommitNode naturalAncestor) {
    this(base.getCommit(), base.getGraph(), base.getRefs(), primaryBranch, naturalAncestor);
  }

  @Nullable
  public Ref2 getPrimaryBranch() {
    return primaryBranch;
  }

  public boolean hasNoPrimaryBranch() {
    return primaryBranch == null;
  }

  @Nullable
  public CommitNode getNaturalAncestor() {
    return naturalAncestor;
  }

  public int getPrimaryRating() {
    return primaryRating;
  }

  void setPrimaryRating(int primaryRating) {
    this.primaryRating = primaryRating;
  }

  public int getAncestorRating() {
    return ancestorRating;
  }

  void setAncestorRating(int ancestorRating) {
    this.ancestorRating = ancestorRating;
  }

  public boolean isSaturated() {
    // Seeded nodes in BranchResolver have both ratings set to MAX_VALUE, so they always count as
    // saturated.
    return getPrimaryRating() == Integer.MAX_VALUE || getAncestorRating() == Integer.MAX_VALUE;
  }

  public int getTotalRating() {
    // For example, primary 7 and ancestor 3 give 10, while primary MAX_VALUE gives MAX_VALUE
    // instead of wrapping around.
    if (isSaturated()) {
      return Integer.MAX_VALUE;
    } else {
      return getPrimaryRating() + getAncestorRating();
    }
  }

  public Set<Ref2> getOtherBranches() {
    // With a null primary branch every ref is copied; otherwise the refs equal to it are left out,
    // keeping the original order.
    final Set<Ref2> refs = getRefs();
    if (refs.isEmpty()) {
      return Collections.emptySet();
    }

    final Set<Ref2> others = new LinkedHashSet<Ref2>(refs.size() - 1);
    for (final Ref2 ref : refs) {
      if (primaryBranch != null) {
        if (primaryBranch.equals(ref)) {
          continue;
        }
      }
      others.add(ref);
    }

    return others;
  }

  public List<CommitNode> getOtherAncestors() {
    // With one parent equal to the natural ancestor, the result is empty. With one other parent,
    // the cached parent list itself is returned. With more parents, a new list is built without
    // the natural ancestor. A null natural ancestor matches no parent.
    final List<CommitNode> parents = getParents();
    if (parents.isEmpty()) {
      return Collections.<CommitNode>emptyList();
    }

    if (parents.size() == 1) {
      if (parents.get(0).equals(naturalAncestor)) {
        return Collections.emptyList();
      } else {
        return parents;
      }
    }

    final List<CommitNode> ancestors = new ArrayList<CommitNode>(parents.size());
    for (final CommitNode parent : parents) {
      if (parent.equals(naturalAncestor)) {
        continue;
      }
      ancestors.add(parent);
    }

    return ancestors;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();

    sb.append("TailNode");
    sb.append("[").append(getCommitId());
    sb.append(", natural ancestor=").append(naturalAncestor);
    sb.append(" rating=").append(ancestorRating);
    sb.append(", primary branch=").append(primaryBranch);
    sb.append(" rating=").append(primaryRating);
    sb.append('}');

    return sb.toString();
  }
}
