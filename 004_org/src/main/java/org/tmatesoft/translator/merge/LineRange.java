package org.tmatesoft.translator.merge;

import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.ChangeSource;
import org.tmatesoft.translator.push.CommitEdge;

/**
 * What an annotator is told about a commit that a skip step appends to a graph path: the change
 * source found for the annotator's kind (may be null), the commit's child edges, whether the commit
 * is translated, its depth along the path and the number of parents still to come.
 */
public class LineRange {
  /**
   * The values are kept as passed; the set is not copied, so later changes to it show through
   * getParents.
   */
  @Nullable private final ChangeSource change;
  private final Set<CommitEdge> parents;
  private final boolean merged;
  private final int depth;
  /**
   * Stored but not exposed by any getter here.
   */
  private final int remaining;

  public LineRange(@Nullable ChangeSource change, Set<CommitEdge> parents, boolean merged, int depth, int remaining) {
    this.change = change;
    this.parents = parents;
    this.merged = merged;
    this.depth = depth;
    this.remaining = remaining;
  }

  @Nullable
  public ChangeSource getChange() {
    return change;
  }

  public Set<CommitEdge> getParents() {
    return parents;
  }

  public boolean isMerged() {
    return merged;
  }

  public int getDepth() {
    return depth;
  }
}
