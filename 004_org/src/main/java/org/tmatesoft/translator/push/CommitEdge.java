/*
 * An edge of the commit graph that links a from-commit to a to-commit through a list of commits,
 * with the refs it reaches, its branch candidates and a shelf estimate.
 */
package org.tmatesoft.translator.push;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.merge.Shelf;
import org.tmatesoft.translator.push2.Assignment;

public interface CommitEdge {

  @NotNull
  List<Assignment> getBranchCandidates();

  @NotNull
  Shelf getShelfProbability();

  CommitNode getFromCommit();

  int getIndex();

  CommitNode getToCommit();

  List<CommitNode> getCommits();

  Set<Ref2> getReachableRefs();

  Set<Ref2> getFirstParentRefs();

  boolean connects(CommitNode parent);

}
