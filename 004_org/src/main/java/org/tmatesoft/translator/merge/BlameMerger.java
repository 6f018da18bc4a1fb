/*
 * Rescales each change's candidate assignments by comparing its commit history with those of the
 * other changes. Each change becomes a ChangeCandidate that widens its set of reached commits for
 * up to eight rounds. settleGroups stops candidates whose frontier commits all lie in another
 * candidate's reach. buildResults then scales every assignment: with no overlapping change it uses
 * the change's own strength, and otherwise it averages Evidence from commits that both candidates
 * reached with the same ref.
 */
package org.tmatesoft.translator.merge;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.CommitEdge;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.RefIndex;
import org.tmatesoft.translator.push2.Assignment;

public class BlameMerger {
  public static final float STRONG_FACTOR = 0.8F;
  public static final float WEAK_FACTOR = 0.1F;
  private static final int MAX_SCALE = 1000;
  private static final int MIN_COUNT = 2;
  private static final int HASH_PRIME_A = 47;
  private static final int HASH_PRIME_B = 157;
  private static final int MIN_RANK = 1;
  private static final int KILO = 1024;
  private static final double KILO_DOUBLE = 1024.0D;
  private static final double MIN_STEP = 9.765625E-4D;
  private static final double HALF = 0.5D;
  private static final double UPPER_SLOPE = 1.0015000104904175D;
  private static final double MID_SLOPE = 1.2000000476837158D;
  private static final double LOW_SLOPE = 0.4000000059604645D;

  private static final double HIGH_SLOPE = 0.6000000238418579D;
  private static final int MAX_ITERATIONS = 8;
  private static final int MAX_GROUP_SIZE = 256;

  final RefIndex settings;

  public BlameMerger(RefIndex settings) {
    this.settings = settings;
  }

  public List<AuthorBlame> merge(Set<CommitEdge> changes) {
    // No changes give an empty list; a single change skips grouping and keeps its candidates and
    // probability unscaled.
    if (changes.isEmpty()) {
      return Collections.emptyList();
    }
    if (changes.size() == 1) {
      CommitEdge single = changes.iterator().next();
      return Collections.singletonList(
          new AuthorBlame(single, single.getBranchCandidates(), single.getShelfProbability()));
    }
    Set<ChangeCandidate> groups = createGroups(changes);
    // Each round expands every group once. The loop ends early when no group moved, or when
    // settleGroups reports convergence, which is only checked after some group moved.
    for (int i = 0; i < 8; i++) {
      boolean stable = true;
      for (ChangeCandidate group : groups) {
        if (group.expand()) {
          stable = false;
        }
      }
      if (stable || settleGroups(groups)) break;
    }
    return buildResults(groups);
  }

  private Set<ChangeCandidate> createGroups(Set<CommitEdge> changes) {
    Set<ChangeCandidate> groups = new LinkedHashSet<ChangeCandidate>(changes.size());
    for (CommitEdge change : changes) {
      groups.add(new ChangeCandidate(this, change));
    }
    return groups;
  }

  /**
   * A group settles once every commit on its frontier is known to some other group. Groups not yet
   * seeded are skipped, and an empty frontier settles at once. Returns true only when no seeded
   * group was left unsettled.
   */
  private boolean settleGroups(Set<ChangeCandidate> groups) {
    boolean converged = true;
    for (ChangeCandidate group : groups) {
      if (group.sources == null) {
        continue;
      }
      boolean allKnown = true;
      for (CommitNode source : group.sources) {
        boolean known = false;
        for (ChangeCandidate other : groups) {
          if (group != other && other.knows(source.getCommitId())) {
            known = true;
            break;
          }
        }
        if (!known) allKnown = false;
      }
      if (allKnown) {
        group.settle();
      } else {
        converged = false;
      }
    }
    return converged;
  }

  private List<AuthorBlame> buildResults(Set<ChangeCandidate> groups) {
    List<AuthorBlame> results = new ArrayList<AuthorBlame>(groups.size());
    // Builds one result per group, in the LinkedHashSet's insertion order, which follows the input
    // set's iteration order.
    for (ChangeCandidate group : groups) {
      CommitEdge change = group.change;
      List<Assignment> authors = new ArrayList<Assignment>(change.getBranchCandidates().size());
      for (Assignment assignment : change.getBranchCandidates()) {
        authors.add(pickBestAuthor(assignment, group, groups));
      }
      // The strength is the change's shelf probability as it is; passThrough returns its argument.
      Shelf strength = passThrough(change.getShelfProbability());
      results.add(new AuthorBlame(change, authors, strength));
    }
    return results;
  }

  private Assignment pickBestAuthor(
      Assignment assignment, ChangeCandidate group, Set<ChangeCandidate> groups) {
    // Collects the other groups that also hold an assignment for the same branch; only they can
    // supply evidence.
    Set<ChangeCandidate> overlapping = new LinkedHashSet<ChangeCandidate>(groups.size());
    for (ChangeCandidate other : groups) {
      if (group == other) continue;
      for (Assignment otherAssignment : other.change.getBranchCandidates()) {
        if (assignment.getBranch().equals(otherAssignment.getBranch())) {
          overlapping.add(other);
          break;
        }
      }
    }
    // Without overlap, adjustForStrength scales by the change's own probability.
    if (overlapping.isEmpty()) {
      return adjustForStrength(assignment, group.change.getShelfProbability());
    }
    List<Evidence> evidence = new ArrayList<Evidence>();
    for (ChangeCandidate other : overlapping) {
      if (group == other) continue;
      evidence.addAll(collectEvidence(assignment, group, other));
    }
    // Overlap with no shared commit carrying the ref leaves the assignment unchanged.
    if (evidence.isEmpty()) {
      return assignment;
    }
    ShelfAccumulator strengthAccumulator = new ShelfAccumulator();
    float score = 0.0F;
    for (Evidence item : evidence) {
      strengthAccumulator.add(item.getStrength());
      score += item.getScore();
    }
    Shelf strength = strengthAccumulator.average();
    // For a branch ref, a strength that meets both thresholds gets WEAK_FACTOR and then
    // STRONG_FACTOR in turn; one that meets only the HALF threshold gets STRONG_FACTOR alone.
    if (assignment.getBranch().isBranch()) {
      if (strength.getPercent() >= Shelf.THREE_QUARTERS.getPercent()) {
        assignment = assignment.scale(WEAK_FACTOR);
      }
      if (strength.getPercent() >= Shelf.HALF.getPercent()) {
        assignment = assignment.scale(STRONG_FACTOR);
      }
    }
    // The final factor is the mean evidence score; for example, scores 1.0 and 0.5 give a scale of
    // 0.75.
    return assignment.scale(score / (float) evidence.size());
  }

  private Assignment adjustForStrength(Assignment assignment, Shelf strength) {
    // Only one factor ever applies, checked from FULL down to HALF: WEAK_FACTOR (0.1), then
    // STRONG_FACTOR (0.8), and none below HALF.
    if (strength.getPercent() >= Shelf.FULL.getPercent()) {
      return assignment.scale(WEAK_FACTOR);
    }
    if (strength.getPercent() >= Shelf.HALF.getPercent()) {
      return assignment.scale(STRONG_FACTOR);
    }
    return assignment;
  }

  private Shelf passThrough(Shelf strength) {
    return strength;
  }

  @NotNull
  private List<Evidence> collectEvidence(
      Assignment assignment, ChangeCandidate group, ChangeCandidate other) {
    List<Evidence> evidence = new ArrayList<Evidence>();
    // Walks the commits this group reached and keeps those the other group also reached where both
    // depth states hold the assignment's ref.
    for (Map.Entry<CommitId, RefDepthCalculator> entry : group.states.entrySet()) {
      CommitId nodeId = entry.getKey();
      RefDepthCalculator state = entry.getValue();

      RefDepthCalculator otherState = other.states.get(nodeId);
      if (otherState == null) {
        continue;
      }
      org.tmatesoft.translator.push.Ref2 ref = assignment.getBranch();
      if (state.hasRef(ref) && otherState.hasRef(ref)) {
        evidence.add(new Evidence(this, ref, state, otherState));
      }
    }
    return evidence;
  }
}
