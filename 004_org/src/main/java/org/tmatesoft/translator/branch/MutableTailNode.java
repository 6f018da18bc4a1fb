/*
 * Records, for one candidate commit during resolution, a running score per branch ref and the set
 * of child visitables linked to it. addCandidate adds each non-zero assignment score into a
 * SumRating for its ref. getSortedCandidates turns those totals into assignments ordered by the
 * reverse of Assignment's natural order. getTotalWeight adds the totals together to give
 * BranchResolver its sort key, and the children feed BranchResolver's neighbour search.
 */
package org.tmatesoft.translator.branch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.RatingAccumulator;
import org.tmatesoft.translator.push2.SumRating;

public class MutableTailNode extends BaseTailNode {

  /**
   * Stays null until the first non-zero candidate is added or until getTotalWeight is called.
   */
  private Map<Ref2, RatingAccumulator> candidates;
  private Set<NodeVisitable> children;

  public MutableTailNode(CommitNode commit, CommitInfo metadata, Set<Ref2> branches) {
    super(commit, metadata, branches);
  }

  private Map<Ref2, RatingAccumulator> getOrCreateCandidates() {
    if (candidates == null) {
      candidates = new HashMap<Ref2, RatingAccumulator>();
    }

    return candidates;
  }

  public List<Assignment> getSortedCandidates() {
    // With no map yet, returns a shared empty list rather than creating the map.
    if (candidates == null) {
      return Collections.emptyList();
    }

    final List<Assignment> result = new ArrayList<Assignment>(candidates.size());
    for (final Map.Entry<Ref2, RatingAccumulator> entry : candidates.entrySet()) {
      result.add(Assignment.of(entry.getKey(), entry.getValue().result()));
    }

    Collections.sort(result, Collections.reverseOrder());

    return result;
  }

  public void addCandidate(Assignment assignment) {
    // Zero scores are dropped, so a ref never gets an entry only from zero assignments.
    if (assignment.getScore().getValue() == 0) {
      return;
    }

    final Ref2 candidate = assignment.getBranch();
    // Repeated assignments for the same ref share one accumulator, which is created on the first
    // one.
    RatingAccumulator combinedWeight = getOrCreateCandidates().get(candidate);
    if (combinedWeight == null) {
      combinedWeight = new SumRating();
      getOrCreateCandidates().put(candidate, combinedWeight);
    }

    combinedWeight.accumulate(assignment.getScore());
  }

  int getTotalWeight() {
    int result = 0;
    // Calling this creates the candidate map if it is missing; with no candidates the weight is 0.
    for (RatingAccumulator value : getOrCreateCandidates().values()) {
      result += value.result().getValue();
    }

    return result;
  }

  private Set<NodeVisitable> getOrCreateChildren() {
    if (children == null) {
      children = new LinkedHashSet<NodeVisitable>();
    }

    return children;
  }

  /**
   * Returns a read-only view, or a shared empty set when no child has been added; children come
   * back in insertion order.
   */
  public Set<NodeVisitable> getChildren() {
    if (children == null) {
      return Collections.emptySet();
    }

    return Collections.unmodifiableSet(children);
  }

  public void addChild(NodeVisitable commit) {
    getOrCreateChildren().add(commit);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();

    sb.append("GsMutableTailNode[");
    sb.append(getCommitId());
    sb.append(" candidates=").append(candidates);
    sb.append(']');

    return sb.toString();
  }
}
