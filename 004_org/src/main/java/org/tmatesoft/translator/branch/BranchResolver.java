/*
 * Assigns a TailNode, holding a chosen branch and its ratings, to each candidate commit. resolve
 * first seeds results for the nodes that the PlanContext proposes and accepts, and marks them with
 * saturated ratings. If the CommitSelector rejects a seeded node, resolution stops and only the
 * seeds are returned. Otherwise the remaining candidates are handled from lowest priority to
 * highest. Each one is grouped with up to three unresolved neighbours, and the group gets either
 * the best single branch, scored by the rule steps, or the best joint combination. All results go
 * into one map keyed by commit id. The rules read that map through ResolverContext, so results
 * stored earlier can affect later ratings.
 */
package org.tmatesoft.translator.branch;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.push2.CommitSelector;
import org.tmatesoft.translator.push2.PlanContext;
import org.tmatesoft.translator.rules.RuleStep;
import org.tmatesoft.translator.rules.SetupStep;

public class BranchResolver {

  /**
   * Iteration order of this set fixes the order of seeding, of listener notification, and of ties
   * in the priority sort.
   */
  private final Set<MutableTailNode> candidates;
  private final PlanContext refGraph;
  private final CommitSelector policy;
  /**
   * Kept in insertion order; storing a second node for the same commit id replaces the first while
   * keeping its position.
   */
  private final Map<CommitId, TailNode> resultsByCommit;
  private final ResolverContext lookup;
  private final RepositoryLayout settings;

  public BranchResolver(Set<MutableTailNode> candidates,
                        RefUpdates refs,
                        PlanContext graph,
                        CommitSelector policy,
                        RepositoryLayout settings)
  {
    this.candidates = candidates;
    this.refGraph = graph;
    this.policy = policy;
    this.settings = settings;
    this.resultsByCommit = new LinkedHashMap<CommitId, TailNode>(candidates.size());
    // The context holds this resolver, so lookups made by rules see the map as it stands at the
    // time they run.
    this.lookup = new ResolverContext(this, refs);
  }

  private RefUpdates getRepository() {
    return lookup.context();
  }

  private boolean containsCommit(CommitId commitId) {
    return resultsByCommit.containsKey(commitId);
  }

  TailNode getBranch(CommitNode commit) {
    return resultsByCommit.get(commit.getCommitId());
  }

  private void storeResult(TailNode node) {
    // Null results are ignored, so nothing here stores a null entry.
    if (node != null) {
      resultsByCommit.put(node.getCommitId(), node);
    }
  }

  private Set<TailNode> collectResults() {
    return new LinkedHashSet<TailNode>(resultsByCommit.values());
  }

  public Set<TailNode> resolve() {
    // If seeding ends early, computeBranches is skipped and only the seeded nodes come back.
    if (seedNodes()) {
      computeBranches();
    }

    return collectResults();
  }

  private boolean seedNodes() {
    for (final MutableTailNode candidate : candidates) {
      final TailNode selected = refGraph.findCandidate(candidate, getRepository());
      if (selected != null) {
        if (refGraph.accept(selected, getRepository())) {
          // Setting both ratings to MAX_VALUE makes the node saturated, so its total rating is
          // MAX_VALUE as well.
          selected.setPrimaryRating(Integer.MAX_VALUE);
          selected.setAncestorRating(Integer.MAX_VALUE);
          // The node is stored before the policy check, so even a rejected seed stays in the
          // results.
          storeResult(selected);
          if (!policy.accept(selected)) {
            return false;
          }
        }
      }
    }

    return true;
  }

  private void computeBranches() {
    for (final MutableTailNode node : candidates) {
      // Every candidate is passed to notifyListeners before any rating is computed.
      refGraph.notifyListeners(node, getRepository());
    }

    for (final MutableTailNode node : sortByPriority(candidates)) {
      // Skips commits that were seeded or were settled as a neighbour in an earlier combination.
      if (containsCommit(node.getCommitId())) {
        continue;
      }

      final List<MutableTailNode> nodes = findCandidatesFor(node);
      // findCandidatesFor always puts the node itself first, so this check holds.
      com.miratra.svngitkit.core.internal.Log.check(!nodes.isEmpty());
      if (nodes.size() == 1) {
        storeResult(pickBestBranch(node));
      } else {
        final Combination combination = pickBestCombination(nodes);
        // The fallback is built whether or not a combination is found, so its rating work and
        // policy calls always happen.
        final TailNode fallback = pickBestBranch(node);
        if (combination == null) {
          storeResult(fallback);
        } else {
          for (final TailNode result : combination) {
            if (result != null) {
              storeResult(result);
            }
          }
          // If the combination gave no node for this commit, the single best branch is used
          // instead.
          if (!containsCommit(node.getCommitId())) {
            storeResult(pickBestBranch(node));
          }
        }
      }
    }
  }

  /**
   * Collects at most four child-linked candidates that are not yet resolved, keyed by commit id.
   * Children that are not candidates add nothing. The visitor and the loop both stop once four
   * neighbours are found.
   */
  private Map<CommitId, MutableTailNode> collectNeighbors(MutableTailNode node, final Map<CommitId, MutableTailNode> candidatesByCommit) {
    final int MAX_NEIGHBOR_COUNT = 4;

    final Map<CommitId, MutableTailNode> neighbors = new LinkedHashMap<CommitId, MutableTailNode>(MAX_NEIGHBOR_COUNT);
    final NodeVisitor visitor = new NodeVisitor() {
      @Override
      public void visitCommit(CommitNode candidate) {
        if (neighbors.size() >= MAX_NEIGHBOR_COUNT) {
          return;
        }
        if (containsCommit(candidate.getCommitId())) {
          return;
        }

        final MutableTailNode visited = candidatesByCommit.get(candidate.getCommitId());
        if (visited != null) {
          neighbors.put(visited.getCommitId(), visited);
        }
      }
    };
    for (final NodeVisitable child : node.getChildren()) {
      if (neighbors.size() >= MAX_NEIGHBOR_COUNT) {
        break;
      }
      child.accept(visitor);
    }

    return neighbors;
  }

  /**
   * Sorts in ascending order by total candidate weight, then by number of children, then by number
   * of sorted candidates, then by commit time. For example, weight 3 comes before weight 5. A full
   * tie compares as 0, and Collections.sort is stable, so such nodes keep their set order.
   */
  private List<MutableTailNode> sortByPriority(Set<MutableTailNode> set) {
    final List<MutableTailNode> nodes = new ArrayList<MutableTailNode>(set);
    Collections.sort(nodes, new Comparator<MutableTailNode>() {
      @Override
      public int compare(MutableTailNode o1, MutableTailNode o2) {
        final int weight1 = o1.getTotalWeight();
        final int weight2 = o2.getTotalWeight();

        if (weight1 > weight2) {
          return 1;
        } else if (weight1 < weight2) {
          return -1;
        } else {
          if (o1.getChildren().size() > o2.getChildren().size()) {
            return 1;
          } else if (o1.getChildren().size() < o2.getChildren().size()) {
            return -1;
          } else {
            final int candidatesCount1 = o1.getSortedCandidates().size();
            final int candidatesCount2 = o2.getSortedCandidates().size();

            if (candidatesCount1 != candidatesCount2) {
              return candidatesCount1 > candidatesCount2 ? 1 : -1;
            } else {

              final long commitTime1 = o1.getGraph().getCommitTime();
              final long commitTime2 = o2.getGraph().getCommitTime();

              if (commitTime1 > commitTime2) {
                return 1;
              } else if (commitTime1 < commitTime2) {
                return -1;
              } else {
                return 0;
              }

            }
          }
        }
      }
    });

    return nodes;
  }

  private List<MutableTailNode> findCandidatesFor(MutableTailNode candidate) {
    // The index is rebuilt on every call, from all candidates, resolved or not.
    final Map<CommitId, MutableTailNode> candidateNodes = indexCandidatesByCommit();
    final List<MutableTailNode> result = new ArrayList<MutableTailNode>();

    result.add(candidate);

    // Grows the group breadth-first from the candidate. Suppose A has neighbours B and C, and B
    // has D and E. The list then becomes [A, B, C, D], and it is returned the moment its size
    // reaches 4.
    Map<CommitId, MutableTailNode> pending = new LinkedHashMap<CommitId, MutableTailNode>();
    pending.put(candidate.getCommitId(), candidate);
    while (!pending.isEmpty()) {
      final Map<CommitId, MutableTailNode> nextPending = new LinkedHashMap<CommitId, MutableTailNode>();
      for (final MutableTailNode node : pending.values()) {
        final Map<CommitId, MutableTailNode> neighbors = collectNeighbors(node, candidateNodes);
        if (neighbors.isEmpty()) {
          continue;
        }

        for (final MutableTailNode neighbor : neighbors.values()) {
          if (result.contains(neighbor)) {
            continue;
          }

          result.add(neighbor);
          if (result.size() >= 4) {
            return result;
          }

          nextPending.put(neighbor.getCommitId(), neighbor);
        }
      }

      pending = nextPending;
    }

    return result;
  }

  private Map<CommitId, MutableTailNode> indexCandidatesByCommit() {
    final Map<CommitId, MutableTailNode> result = new LinkedHashMap<CommitId, MutableTailNode>(candidates.size());
    for (final MutableTailNode node : candidates) {
      result.put(node.getCommitId(), node);
    }

    return result;
  }

  @NotNull
  private TailNode pickBestBranch(MutableTailNode node) {
    TailNode best = null;

    // Builds and rates each candidate branch for the node in turn; the CandidateIterator draws the
    // candidates from refGraph.
    final CandidateIterator it = new CandidateIterator(refGraph, getRepository(), node, 64 * 1024);
    while (it.hasNext()) {
      final TailNode candidate = it.nextCandidate();

      // The primary rating is the sum of the RuleStep scores, and the ancestor rating is the sum
      // of the SetupStep scores. Both are stored on the candidate before the comparison.
      int primaryRating = 0;
      {
        for (final RuleStep listener : refGraph.getRefListeners()) {
          primaryRating += listener.evaluate(candidate, lookup).getValue();
        }

        candidate.setPrimaryRating(primaryRating);
      }

      int ancestorRating = 0;
      {
        for (final SetupStep flag : refGraph.getCommitHooks()) {
          ancestorRating += flag.evaluate(candidate, lookup).getValue();
        }

        candidate.setAncestorRating(ancestorRating);
      }

      // The policy sees every candidate, but its answer does not change the choice made here.
      policy.accept(candidate);

      if (best == null) {
        best = candidate;
        continue;
      }

      // A higher total wins. On equal totals, the higher ancestor rating wins, then the strictly
      // higher primary rating, and a full tie keeps the earlier candidate. For example, best
      // (ancestor 4, primary 6) against candidate (5, 5) has equal totals of 10, and the candidate
      // wins on ancestor. Outside saturation, equal totals and ancestors imply equal primaries, so
      // the last test only matters when both totals are MAX_VALUE.
      if (best.getTotalRating() > candidate.getTotalRating()) {
        continue;
      }
      if (best.getTotalRating() < candidate.getTotalRating()) {
        best = candidate;
        continue;
      }
      if (best.getAncestorRating() > candidate.getAncestorRating()) {
        continue;
      }
      if (best.getAncestorRating() < candidate.getAncestorRating()) {
        best = candidate;
        continue;
      }

      if (best.getPrimaryRating() < candidate.getPrimaryRating()) {
        best = candidate;
      }
    }

    // The fallback is built when nothing was rated or when the layout has no shelf. In the
    // no-shelf case it is only shown to the policy, and a rated best is still returned.
    final TailNode fallback = best == null || !settings.hasShelf() ? createFallbackBranch(node) : null;
    if (best == null || !settings.hasShelf()) {
      policy.accept(fallback);
    }

    if (best == null) {
      best = fallback;
    }

    return best;
  }

  @NotNull
  private TailNode createFallbackBranch(MutableTailNode node) {
    final BranchFinder determiner = new BranchFinder(refGraph, getRepository(), settings);
    return determiner.findBranch(node);
  }

  @Nullable
  private Combination pickBestCombination(List<MutableTailNode> nodes) {
    final CombinationGenerator it = new CombinationGenerator(lookup, getRepository(), refGraph, nodes, refGraph);

    Combination best = null;
    // Stops after totalCount combinations or when the generator runs out, whichever comes first.
    for (int i = 0; i < it.totalCount() && it.hasNext(); i++) {
      final Combination combination = it.produce();
      for (final TailNode node : combination) {
        policy.accept(node);
      }

      if (best == null) {
        // best keeps a copy taken at this point, not the object that produce returned.
        best = combination.copy();
        continue;
      }

      // A higher total replaces best, an equal total goes to chooseBetter, and a lower one is
      // ignored.
      if (best.totalValue() <= combination.totalValue()) {
        if (best.totalValue() < combination.totalValue()) {
          best = combination.copy();
          continue;
        }

        best = chooseBetter(best, combination);
      }
    }

    if (best != null) {
      // Values are applied only to the winning combination, and only once the loop has finished.
      best.applyValues();
    }

    return best;
  }

  /**
   * Breaks a tie in total value. The higher sum of maximums wins, then the higher sum of minimums.
   * After that it scans the positions in order: the first position where combination2 has a
   * greater max, or a greater min, picks combination2. A position where combination1 is higher
   * does not end the scan. If combination2 wins, a copy of it is returned; otherwise combination1
   * itself is.
   */
  private Combination chooseBetter(Combination combination1, Combination combination2) {
    com.miratra.svngitkit.core.internal.Log.assertEquals(combination1.totalValue(), combination2.totalValue());

    if (combination1.sumMaxValues() > combination2.sumMaxValues()) {
      return combination1;
    }

    if (combination1.sumMaxValues() < combination2.sumMaxValues()) {
      return combination2.copy();
    }

    if (combination1.sumMinValues() > combination2.sumMinValues()) {
      return combination1;
    }

    if (combination1.sumMinValues() < combination2.sumMinValues()) {
      return combination2.copy();
    }

    for (int i = 0; i < combination1.size(); i++) {
      if (combination1.maxValue(i) < combination2.maxValue(i)) {
        return combination2.copy();
      }

      if (combination1.minValue(i) < combination2.minValue(i)) {
        return combination2.copy();
      }
    }

    return combination1;
  }
}
