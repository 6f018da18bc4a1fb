/*
 * Proposes and scores branches from the commits reached through a tail node's descendant links,
 * weighting each by the link's position. apply walks the links in order and attaches each one to
 * the node's commit. It then adds candidates for the refs the source graph has at the attached
 * commit and for that commit's pushed ref, and finally adds a ChildEdgeVisitor. rate walks the
 * same links looking for the node's natural ancestor and returns the score of the first check that
 * matches the primary branch. Both use factorFor, so the first link can keep the shelf level's
 * factor while later links are halved.
 */
package org.tmatesoft.translator.rule;

import java.util.Set;

import org.tmatesoft.translator.graph.CommitLink;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.PushedCommit;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.commitmessage.ShelfLevel;
import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.tailsearch.MutableTailNode;
import org.tmatesoft.translator.tailsearch.CandidateSource;
import org.tmatesoft.translator.tailsearch.TailNode;
import org.tmatesoft.translator.chook.RepositoryLayout;

/**
 * Rates branch candidates by the refs of the commits linked to the tail node.
 */
public class ProfileRule implements Rule {

  private static final float HALF = 0.5f;

  private final RepositoryLayout config;

  public ProfileRule(RepositoryLayout config) {
    this.config = config;
  }

  @Override
  public void apply(MutableTailNode node, TranslationPlan plan) {
    int distance = 0;
    for (CommitLink ancestor : node.getDescendants()) {
      CommitNode child = node.getCommit().attachLink(ancestor);
      if (child == null) {
        // Links that attach to nothing still advance distance, so distance always equals the
        // link's position in the list.
        distance++;
        continue;
      }
      applyWeights(node, plan.getSourceGraph().getRefsAt(child.getCommitId()), ancestor.getDiff(), distance);

      PushedCommit pushedCommit = child.getPushedCommit();
      if (pushedCommit != null) {
        com.miratra.svngitkit.core.fetch.BranchBinding r = pushedCommit.getRef();
        // map the pushed ref to a ref key
        RefKey ref = config.locateByName(r.getSvnPattern());
        // Pushed refs the layout can't map are skipped, and mapped ones get an unscaled 28.
        if (ref != null) {
          node.addCandidate(BranchCandidate.of(ref, Rating.CAP_28));
        }
      }
      distance++;
    }

    node.addChild(new ChildEdgeVisitor(this, node));
  }

  private void applyWeights(MutableTailNode node, Set refs, ShelfLevel level, int distance) {
    float factor = factorFor(level, distance);
    for (Object ref : refs) {
      RefKey key = (RefKey) ref;
      Rating weight;
      if (key.isShelf()) {
        // Shelves scale from 1024 and branches from 3072, so at distance 1 they become 511 and
        // 1535; other refs are still added, with NONE.
        weight = Rating.CAP_1024.scale(factor);
      } else if (key.isBranch()) {
        weight = Rating.CAP_3072.scale(factor);
      } else {
        weight = Rating.NONE;
      }
      node.addCandidate(BranchCandidate.of(key, weight));
    }
  }

  // the first link keeps the shelf level's factor when the level is high enough, later links get half
  private float factorFor(ShelfLevel shelfLevel, int distance) {
    if (distance == 0 && shelfLevel.getPercent() >= ShelfLevel.LEVEL_MEDIUM.getPercent()) {
      return shelfLevel.getFactor();
    }
    if (distance != 0) {
      return HALF;
    }
    // A factor of 1.0 makes scale return the base rating itself, e.g. 3072 rather than 3071.
    return 1.0f;
  }

  @Override
  public Rating rate(TailNode node, CandidateSource context) {
    CommitNode child = node.getNaturalAncestor();
    if (child == null) {
      return Rating.NONE;
    }

    RefKey primary = node.getPrimaryBranch();
    if (primary == null) {
      return Rating.NONE;
    }

    int distance = 0;

    for (CommitLink link : node.getDescendants()) {
      // Only links containing the natural ancestor are scored. distance advances only for the
      // other links, so a later containing link is scored at the same distance.
      if (!link.contains(child)) {
        distance++;
        continue;
      }

      float distanceFactor = factorFor(link.getDiff(), distance);

      if (context.getPlan().getSourceGraph().getRefsAt(child.getCommitId()).contains(primary)) {
        // A primary branch already on the node's commit in the target graph, or flagged on a
        // skipped link, wins 6144 without scaling.
        if (containsLinked(primary, node.getCommit(), context.getPlan())) {
          return Rating.CAP_6144;
        }
        if (primary.isShelf()) {
          return Rating.CAP_1024.scale(distanceFactor);
        } else if (primary.isTag()) {
          return Rating.NONE;
        } else {
          return Rating.CAP_3072.scale(distanceFactor);
        }
      }

      // Falls back to the ancestor's own tail, where a matching primary branch is scored as if the
      // source graph carried it.
      TailNode childNode = context.findTail(child);
      if (childNode != null) {
        if (primary.equals(childNode.getPrimaryBranch())) {
          if (primary.isShelf()) {
            return Rating.CAP_1024.scale(distanceFactor);
          } else if (primary.isTag()) {
            return Rating.NONE;
          } else {
            return Rating.CAP_3072.scale(distanceFactor);
          }
        }
      }

      PushedCommit pushedCommit = child.getPushedCommit();
      if (pushedCommit != null) {
        com.miratra.svngitkit.core.fetch.BranchBinding r = pushedCommit.getRef();
        // map the pushed ref to a ref key
        RefKey ref = config.locateByName(r.getSvnPattern());
        if (primary.equals(ref)) {
          // At distance 1 this is 28 * 0.5 = 14, minus one, giving 13.
          return Rating.CAP_28.scale(distanceFactor);
        }
      }
    }

    // Also reached when no descendant link contains the natural ancestor.
    return Rating.NONE;
  }

  /**
   * Checks the target graph at the commit first, then the flags of each skipped link, and stops at
   * the first match.
   */
  private boolean containsLinked(RefKey ref, CommitNode node, TranslationPlan context) {
    if (context.getTargetGraph().getRefsAt(node.getCommitId()).contains(ref)) {
      return true;
    }
    for (CommitLink skipped : node.getSkipped()) {
      if (skipped.getFlags().contains(ref)) {
        return true;
      }
    }
    return false;
  }
}
