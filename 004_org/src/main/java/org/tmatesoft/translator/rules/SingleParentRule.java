/*
 * Carries refs from a node's single parent. apply offers every ref that updates list at the
 * parent, and also the layout entry mapped from the parent's pushed ref. evaluate checks the
 * primary branch against the same two sources in that order. A shelf returns RATING_256 and
 * anything else RATING_28. Nodes without exactly one parent get no candidates and rate RATING_0.
 */
package org.tmatesoft.translator.rules;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.branch.MutableTailNode;
import org.tmatesoft.translator.branch.ResultLookup;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.PushedRef;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.Rating;

public class SingleParentRule implements RuleStep {

  @NotNull
  private final RepositoryLayout mapping;

  public SingleParentRule(@NotNull RepositoryLayout mapping) {
    this.mapping = mapping;
  }

  @Override
  public void apply(final MutableTailNode node, final RefUpdates updates) {
    /*
     * accumulate names in the parent's context
     */
    if (node.getParentCount() == 1) {
      // The parent count was just checked to be one, so index 0 is the only parent.
      final CommitNode culprit = node.getParents().get(0);
      // Shelves rate 256 against 28 for other refs, so a shelf on the parent wins over a branch.
      for (Ref2 ref : updates.getRefsOf(culprit)) {
        final Rating rating;
        if (ref.isShelf()) {
          rating = Rating.RATING_256;
        } else {
          rating = Rating.RATING_28;
        }
        node.addCandidate(Assignment.of(ref, rating));
      }

      // A pushed ref counts only if the layout maps its name; it is rated 28 here even for shelves,
      // unlike evaluate.
      final PushedRef pushedRef = culprit.getPushedRef();
      if (pushedRef != null) {
        final BranchBinding ref = pushedRef.getRef();
        // The pushed binding is matched to the layout by its SVN pattern. If no entry matches, the
        // candidate is skipped.
        final Ref2 repoInfo = mapping.findRepositoryInfoByName(ref.getSvnPattern());
        if (repoInfo != null) {
          node.addCandidate(Assignment.of(repoInfo, Rating.RATING_28));
        }
      }
    }
  }

  @Override
  @NotNull
  public Rating evaluate(final TailNode node, final ResultLookup lookup) {
    if (node.getParentCount() == 1) {
      final CommitNode culprit = node.getParents().get(0);
      // Reads refs through lookup.context() rather than the updates passed to apply, so both calls
      // must see the same updates for the ratings to agree.
      final Set<Ref2> refs = lookup.context().getRefsOf(culprit);
      final Ref2 primary = node.getPrimaryBranch();
      // Checked before either source, so a node without a primary branch rates RATING_0 even when
      // its parent carries refs.
      if (primary == null) {
        return Rating.RATING_0;
      }

      if (refs.contains(primary)) {
        if (primary.isShelf()) {
          return Rating.RATING_256;
        }
        return Rating.RATING_28;
      }

      /*
       * pushes
       */
      final PushedRef pushedRef = culprit.getPushedRef();
      if (pushedRef != null) {
        final BranchBinding ref = pushedRef.getRef();
        final Ref2 repoInfo = mapping.findRepositoryInfoByName(ref.getSvnPattern());
        // equals is called on the non-null primary, so a null repoInfo simply fails to match
        // instead of throwing.
        if (primary.equals(repoInfo)) {
          if (primary.isShelf()) {
            return Rating.RATING_256;
          }
          return Rating.RATING_28;
        }
      }
    }

    return Rating.RATING_0;
  }

}
