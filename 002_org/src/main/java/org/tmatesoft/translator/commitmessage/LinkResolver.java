/*
 * Resolves several commit links against each other so that their branch candidates can be
 * reweighted. resolve wraps each link in a Candidate and runs up to eight rounds. In each round
 * every candidate advances its walk, and settleNodes closes those whose whole frontier has already
 * been reached by another candidate. The loop stops early when no walk moves or when all
 * candidates are closed. buildResults then rescales each link's candidates. A branch that no other
 * link proposes is scaled by the link's own level. A shared branch is scaled from MatchScores over
 * the commits that both walks reached with a route for that branch.
 */
package org.tmatesoft.translator.commitmessage;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.graph.CommitLink;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefSnapshot;
import org.tmatesoft.translator.commitsync.BranchCandidate;

public class LinkResolver {
  /**
   * Multiplicative weight scales: 0.8 for a level of medium or better, and 0.1 for a full level
   * (in resolveLink, for a high mean).
   */
  public static final float STRONG_BOOST = 8.0E-1F;
  public static final float WEAK_BOOST = 1.0E-1F;

  private static final int MAX_PASSES = 1000;
  private static final int MIN_SHARED = 2;
  private static final int HASH_MULT_A = 47;
  private static final int HASH_MULT_B = 157;
  private static final int UNIT = 1;

  private static final int KIBI = 1024;
  private static final double KIBI_D = (double) KIBI;
  private static final double INV_KIBI = 1.0D / KIBI_D;
  private static final double HALF = 0.5D;
  private static final double SOFT_LIMIT = 1.00150001049041748D;
  private static final double SCALE_HIGH = 1.2000000476837158D;
  private static final double SCALE_LOW = 0.4000000059604645D;
  private static final double SCALE_MID = 0.6000000238418579D;

  private static final int MAX_ITERATIONS = 8;

  private static final int MAX_FANOUT = 256;

  final RefSnapshot options;

  public LinkResolver(RefSnapshot options) {
    this.options = options;
  }

  public List<MatchResult> resolve(Set input) {
    // An empty input returns an empty list. A single link needs no comparison and keeps its
    // children and level unchanged.
    if (input.isEmpty()) {
      return Collections.emptyList();
    }
    if (input.size() == 1) {
      CommitLink link = (CommitLink) input.iterator().next();
      return Collections.singletonList(
              new MatchResult(link, link.getChildren(), link.getDiff()));
    }
    Set nodes = toCandidates(input);
    // Each pass moves every open candidate one step further; the pass cap bounds the work even
    // when walks keep moving.
    for (int pass = 0; pass < MAX_ITERATIONS; pass++) {
      boolean stableFrontier = true;
      for (Candidate candidate : (Set<Candidate>) nodes) {
        if (candidate.advance()) {
          stableFrontier = false;
        }
      }
      // Because of short-circuit evaluation, settleNodes runs only if some walk advanced in this
      // pass.
      if (stableFrontier || settleNodes(nodes)) {
        break;
      }
    }
    return buildResults(nodes);
  }

  private Set toCandidates(Set input) {
    // LinkedHashSet keeps the input's iteration order, so results come back in that order.
    Set nodes = new LinkedHashSet(input.size());
    for (CommitLink link : (Set<CommitLink>) input) {
      nodes.add(new Candidate(this, link));
    }
    return nodes;
  }

  private boolean settleNodes(Set nodes) {
    boolean allClosed = true;
    for (Candidate node : (Set<Candidate>) nodes) {
      // An unseeded candidate is skipped and does not prevent allClosed from being true.
      if (node.suggestions == null) {
        continue;
      }
      boolean allShared = true;
      for (CommitNode child : (Set<CommitNode>) node.suggestions) {
        boolean shared = false;
        for (Candidate other : (Set<Candidate>) nodes) {
          if (node == other) {
            continue;
          }
          // A frontier node counts as shared if any other candidate has registered that commit.
          if (other.hasUsage(child.getCommitId())) {
            shared = true;
            break;
          }
        }
        if (!shared) {
          allShared = false;
        }
      }
      // A candidate whose frontier is entirely shared is closed and stops advancing; an empty
      // frontier counts as entirely shared. A single unshared node keeps the candidate open and
      // makes the method return false.
      if (allShared) {
        node.close();
      } else {
        allClosed = false;
      }
    }
    return allClosed;
  }

  private List buildResults(Set nodes) {
    List result = new ArrayList(nodes.size());
    for (Candidate node : (Set<Candidate>) nodes) {
      CommitLink group = node.group;
      List links = new ArrayList(group.getChildren().size());
      for (BranchCandidate candidate : (List<BranchCandidate>) group.getChildren()) {
        BranchCandidate resolved = resolveLink(candidate, node, nodes);
        links.add(resolved);
      }
      ShelfLevel level = normalize(group.getDiff());
      result.add(new MatchResult(group, links, level));
    }
    return result;
  }

  private BranchCandidate resolveLink(BranchCandidate link, Candidate current, Set peers) {
    // Collects the other candidates whose links propose the same branch, compared by RefKey
    // equality.
    Set intersecting = new LinkedHashSet(peers.size());
    for (Candidate other : (Set<Candidate>) peers) {
      if (current == other) {
        continue;
      }
      for (BranchCandidate child : (List<BranchCandidate>) other.group.getChildren()) {
        if (link.getBranch().equals(child.getBranch())) {
          intersecting.add(other);
          break;
        }
      }
    }
    if (intersecting.isEmpty()) {
      return boostByClass(link, current.group.getDiff());
    }
    List scores = new ArrayList();
    for (Candidate other : (Set<Candidate>) intersecting) {
      if (current == other) {
        continue;
      }
      scores.addAll(collectPairs(link, current, other));
    }
    // Matching branches may still have no commit where both walks hold a route; the candidate is
    // then returned unscaled.
    if (scores.isEmpty()) {
      return link;
    }
    AverageAccumulator average = new AverageAccumulator();
    float sum = 0.0F;
    for (MatchScore score : (List<MatchScore>) scores) {
      average.add(score.classify());
      // Weights are summed so that the final scale is their mean: weights 1.0 and 0.5 scale the
      // candidate by 0.75.
      sum = sum + score.weight();
    }
    ShelfLevel mean = average.average();
    // The two checks are independent, so a mean that meets both thresholds is scaled by 0.1 and
    // then by 0.8, a combined 0.08, before the mean weight is applied.
    if (link.getBranch().isBranch()) {
      if (mean.getPercent() >= ShelfLevel.LEVEL_HIGH.getPercent()) {
        link = link.withWeightScale(WEAK_BOOST);
      }
      if (mean.getPercent() >= ShelfLevel.LEVEL_MEDIUM.getPercent()) {
        link = link.withWeightScale(STRONG_BOOST);
      }
    }
    return link.withWeightScale(sum / (float) scores.size());
  }

  private BranchCandidate boostByClass(BranchCandidate link, ShelfLevel level) {
    // Checked in order, so a level at or above full gets only the 0.1 scale, a level from medium
    // up to full gets 0.8, and lower levels pass through unchanged.
    if (level.getPercent() >= ShelfLevel.LEVEL_FULL.getPercent()) {
      return link.withWeightScale(WEAK_BOOST);
    }
    if (level.getPercent() >= ShelfLevel.LEVEL_MEDIUM.getPercent()) {
      return link.withWeightScale(STRONG_BOOST);
    }
    return link;
  }

  private ShelfLevel normalize(ShelfLevel level) {
    return level;
  }

  private List collectPairs(BranchCandidate link, Candidate left, Candidate right) {
    List pairs = new ArrayList();
    // Only commits reached by both walks are compared, and each yields a MatchScore only when both
    // RouteCandidates have a route for the branch.
    for (Object o : left.usage.entrySet()) {
      Map.Entry entry = (Map.Entry) o;
      CommitId commitId = (CommitId) entry.getKey();
      RouteCandidate leftCandidate = (RouteCandidate) entry.getValue();
      RouteCandidate rightCandidate = (RouteCandidate) right.usage.get(commitId);
      if (rightCandidate == null) {
        continue;
      }
      RefKey key = link.getBranch();
      if (leftCandidate.hasRoute(key) && rightCandidate.hasRoute(key)) {
        pairs.add(new MatchScore(this, key, leftCandidate, rightCandidate));
      }
    }
    return pairs;
  }
}
