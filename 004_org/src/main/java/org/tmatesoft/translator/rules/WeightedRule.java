/*
 * Propagates branch candidates along a node's ordered links, weighting each by link position and
 * shelf probability. apply visits each linked commit, adding candidates for its local refs and for
 * a mapped pushed ref, then registers a child visitable over the node's parents. evaluate scans
 * the same links for ones that reach the natural ancestor and rates the primary branch from four
 * sources in turn. Those sources are reachability from this commit, a local ref at the ancestor,
 * the ancestor's own primary branch, and a pushed-ref mapping. Both methods use weightFor with the
 * same position count.
 */
package org.tmatesoft.translator.rules;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.branch.MutableTailNode;
import org.tmatesoft.translator.branch.NodeVisitable;
import org.tmatesoft.translator.branch.NodeVisitor;
import org.tmatesoft.translator.branch.ResultLookup;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.merge.Shelf;
import org.tmatesoft.translator.push.CommitEdge;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.PushedRef;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.Rating;

public class WeightedRule implements RuleStep {

  /**
   * Weight used for every link after the first in order.
   */
  private static final float HALF_WEIGHT = 0.5f;

  @NotNull
  private final RepositoryLayout settings;

  public WeightedRule(@NotNull RepositoryLayout settings) {
    this.settings = settings;
  }

  @Override
  public void apply(final MutableTailNode node, final RefUpdates updates) {
    // The position is counted over all ordered links, including those whose traverse returns null,
    // so order always matches the link's index in getOrderedLinks.
    int order = 0;

    for (CommitEdge link : node.getOrderedLinks()) {
      final CommitNode cousin = node.getCommit().traverse(link);
      if (cousin == null) {
        order++;
        continue;
      }

      // Shelves get 1024 and branches 3072 scaled by the link weight; other refs are still added, at
      // RATING_0.
      markEntries(node, updates.getLocalIndex().refsAt(cousin.getCommitId()), link.getShelfProbability(), order);

      final PushedRef pushedRef = cousin.getPushedRef();
      if (pushedRef != null) {
        final BranchBinding ref = pushedRef.getRef();
        final Ref2 repoInfo = settings.findRepositoryInfoByName(ref.getSvnPattern());
        if (repoInfo != null) {
          node.addCandidate(Assignment.of(repoInfo, Rating.RATING_28));
        }
      }

      order++;
    }

    // The parents are read when accept runs, not when apply runs.
    node.addChild(new NodeVisitable() {
      @Override
      public void accept(NodeVisitor visitor) {
        for (CommitNode parent : node.getParents()) {
          visitor.visitCommit(parent);
        }
      }
    });
  }

  private void markEntries(MutableTailNode node, Set<Ref2> entries, Shelf link, int order) {
    // Every ref at the commit shares this one weight, computed from the link and its position.
    final float linkWeight = weightFor(link, order);

    for (Ref2 entry : entries) {
      final Rating rating;
      if (entry.isShelf()) {
        rating = Rating.RATING_1024.scale(linkWeight);
      } else if (entry.isBranch()) {
        rating = Rating.RATING_3072.scale(linkWeight);
      } else {
        rating = Rating.RATING_0;
      }
      node.addCandidate(Assignment.of(entry, rating));
    }
  }

  /**
   * For example, a first link whose percent is at least HALF's uses its own weight. A second link
   * uses 0.5, so a branch there gets RATING_3072 scaled by 0.5. A first link below HALF uses 1.0.
   */
  private float weightFor(Shelf result, int order) {
    if (order == 0 && result.getPercent() >= Shelf.HALF.getPercent()) {
      return result.getWeight();
    }

    if (order != 0) {
      return HALF_WEIGHT;
    }

    return 1.0f;
  }

  /*
   * Rates the primary branch along the first link that connects to the natural ancestor.
   */
  @Override
  @NotNull
  public Rating evaluate(final TailNode node, final ResultLookup lookup) {
    final CommitNode culprit = node.getNaturalAncestor();
    if (culprit == null) {
      return Rating.RATING_0;
    }

    final Ref2 primary = node.getPrimaryBranch();
    if (primary == null) {
      return Rating.RATING_0;
    }

    int order = 0;

    for (CommitEdge next : node.getOrderedLinks()) {
      // Non-connecting links still advance order, so the weight of a matching link depends on its
      // position among all links.
      if (!next.connects(culprit)) {
        ++order;
        continue;
      }

      final float weight = weightFor(next.getShelfProbability(), order);

      // A local ref at the ancestor is tested first. Within that test, reachability from this
      // commit outranks the weighted rating and returns RATING_6144 unscaled. A tag returns
      // RATING_0 here and in the origin check.
      if (lookup.context().getLocalIndex().refsAt(culprit.getCommitId()).contains(primary)) {
        if (isReachable(primary, node.getCommit(), lookup.context())) {
          return Rating.RATING_6144;
        }

        if (primary.isShelf()) {
          return Rating.RATING_1024.scale(weight);
        } else if (primary.isTag()) {
          return Rating.RATING_0;
        } else {
          return Rating.RATING_3072.scale(weight);
        }
      }

      // Reached only when the ancestor's local index lacks the primary branch. The ancestor's tail
      // node then passes its primary branch on at the same weighted rating.
      final TailNode origin = lookup.find(culprit);
      if (origin != null && primary.equals(origin.getPrimaryBranch())) {
        if (primary.isShelf()) {
          return Rating.RATING_1024.scale(weight);
        } else if (primary.isTag()) {
          return Rating.RATING_0;
        } else {
          return Rating.RATING_3072.scale(weight);
        }
      }

      // pushes
      final PushedRef pushedRef = culprit.getPushedRef();
      if (pushedRef != null) {
        final BranchBinding ref = pushedRef.getRef();
        final Ref2 repoInfo = settings.findRepositoryInfoByName(ref.getSvnPattern());
        // When no check matches, the loop goes on to later links that also connect to the
        // ancestor, each with its own order and weight. The result is RATING_0 only when every
        // link fails.
        if (primary.equals(repoInfo)) {
          return Rating.RATING_28.scale(weight);
        }
      }
    }

    return Rating.RATING_0;
  }

  /**
   * True when the remote index has ref at tip, or any child edge of tip lists ref among its reachable
   * refs.
   */
  private boolean isReachable(Ref2 ref, CommitNode tip, RefUpdates updates) {
    // Unlike evaluate's local-index check, this consults the remote index. It examines only the
    // tip's direct child edges, not edges further down.
    final Set<Ref2> tipRefs = updates.getRemoteIndex().refsAt(tip.getCommitId());

    if (tipRefs.contains(ref)) {
      return true;
    }

    for (CommitEdge child : tip.getChildEdges()) {
      if (child.getReachableRefs().contains(ref)) {
        return true;
      }
    }

    return false;
  }

}
