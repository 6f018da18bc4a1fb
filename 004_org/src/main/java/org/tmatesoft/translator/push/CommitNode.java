package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code CommitNode} corresponds to a single commit in the commit graph.
*/
public interface CommitNode {

  /**
   * Not null.
   */
  @NotNull
  CommitId getCommitId();

  boolean isTranslated();

  boolean isSkipped();

  /**
   * Returns the pushed reference (or {@code null}, if there is none).
   *
   * @return pushed reference
   */
  @Nullable
  PushedRef getPushedRef();

  @Nullable
  CommitInfo getDiffInfo();

  Set<CommitEdge> getChildEdges();

  /**
   * This is a List, unlike the child edges, because order matters: the skip queue's frontier walk
   * relies on it.
   */
  List<CommitEdge> getParentEdges();

  Set<CommitNode> getChildren();

  int getDepth();

  List<CommitNode> getParents();

  int getHeight();

  /**
   * Follows the given edge away from this commit.
   */
  CommitNode traverse(CommitEdge parent);

}
