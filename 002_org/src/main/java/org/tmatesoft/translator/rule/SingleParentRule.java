/*
 * Proposes and scores branches for tail nodes with exactly one link, using the refs the plan
 * selects for the linked commit and the ref that commit was pushed to. apply adds every selected
 * ref, shelves at 256 and others at 28, plus the mapped pushed ref at 28. rate checks the primary
 * branch against the selected refs first and then against the mapped pushed ref. Nodes with any
 * other link count get no candidates and score NONE.
 */
package org.tmatesoft.translator.rule;

import java.util.Set;

import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.PushedCommit;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.tailsearch.MutableTailNode;
import org.tmatesoft.translator.tailsearch.CandidateSource;
import org.tmatesoft.translator.tailsearch.TailNode;
import org.tmatesoft.translator.chook.RepositoryLayout;

/**
 * Rates branch candidates of tail nodes that have exactly one link
 * by the refs and the pushed ref of the linked commit.
 */
public class SingleParentRule implements Rule {

  private final RepositoryLayout config;

  public SingleParentRule(RepositoryLayout config) {
    this.config = config;
  }

  @Override
  public void apply(MutableTailNode node, TranslationPlan plan) {
    // only nodes with a single link are handled
    if (node.getLinkCount() == 1) {
      CommitNode child = node.getLinks().get(0);
      Set<RefKey> refs = plan.selectRefs(child);
      for (RefKey ref : refs) {
        // Tags and other non-shelf refs get the same 28 as branches.
        Rating rating = ref.isShelf() ? Rating.CAP_256 : Rating.CAP_28;
        node.addCandidate(BranchCandidate.of(ref, rating));
      }
      PushedCommit pushedCommit = child.getPushedCommit();
      if (pushedCommit != null) {
        com.miratra.svngitkit.core.fetch.BranchBinding r = pushedCommit.getRef();
        // map the pushed ref to a ref key
        RefKey ref = config.locateByName(r.getSvnPattern());
        // A pushed ref the layout can't map adds nothing, and a mapped one gets 28 even when it is
        // a shelf.
        if (ref != null) {
          node.addCandidate(BranchCandidate.of(ref, Rating.CAP_28));
        }
      }
    }
  }

  @Override
  public Rating rate(TailNode node, CandidateSource context) {
    if (node.getLinkCount() == 1) {
      CommitNode child = node.getLinks().get(0);
      Set<RefKey> refs = context.getPlan().selectRefs(child);
      RefKey primaryBranch = node.getPrimaryBranch();
      // Without a primary branch there is nothing to match, so the pushed ref is not consulted.
      if (primaryBranch == null) {
        return Rating.NONE;
      }
      if (refs.contains(primaryBranch)) {
        if (primaryBranch.isShelf()) {
          return Rating.CAP_256;
        } else {
          return Rating.CAP_28;
        }
      }

      PushedCommit pushedCommit = child.getPushedCommit();
      if (pushedCommit != null) {
        com.miratra.svngitkit.core.fetch.BranchBinding r = pushedCommit.getRef();
        // map the pushed ref to a ref key
        RefKey ref = config.locateByName(r.getSvnPattern());
        // A null mapped ref never equals the non-null primary branch, so an unmapped pushed ref
        // falls through to NONE.
        if (primaryBranch.equals(ref)) {
          // A shelf primary matched through the pushed ref also scores 256.
          if (primaryBranch.isShelf()) {
            return Rating.CAP_256;
          } else {
            return Rating.CAP_28;
          }
        }
      }
    }
    return Rating.NONE;
  }
}
