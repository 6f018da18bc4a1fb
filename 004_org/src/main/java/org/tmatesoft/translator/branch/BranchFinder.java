/*
 * Picks a fallback shelf ref for a commit when the resolver found no better branch. findBranch
 * takes the first non-skipped parent as the natural ancestor and passes it to findBranchFor. If
 * the layout has no shelf, findBranchFor returns a node with no primary branch. Otherwise it
 * gathers candidate refs from the first source that yields any: the node's own scored candidates,
 * scores summed over nearby child edges, refs of pushed parents, or finally the "tmp" shelf. It
 * then tries each candidate as a shelf of the same name, then with numbered suffixes, then with
 * commit-id prefixes, and takes the first one the RefFilter accepts. If all three passes fail,
 * findBranch throws.
 */
package org.tmatesoft.translator.branch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.push.CommitEdge;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.PushedRef;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.filter.RefFilter;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.Rating;
import org.tmatesoft.translator.push2.SumRating;

public class BranchFinder {

  /**
   * Caps the numbered pass at 1000 names per candidate, from "<name>.0" to "<name>.999".
   */
  private static final int MAX_SHELF_SUFFIX = 1000;

  private final RefFilter graph;
  private final RefUpdates repository;
  private final RepositoryLayout config;

  BranchFinder(RefFilter graph, RefUpdates repository, RepositoryLayout config) {
    this.graph = graph;
    this.repository = repository;
    this.config = config;
  }

  @NotNull
  TailNode findBranch(MutableTailNode node) {
    // The natural ancestor is the first parent not skipped, or null.
    CommitNode firstParent = null;
    // Null and skipped parents are passed over; if every parent is skipped, the natural ancestor
    // stays null.
    if (!node.getParents().isEmpty()) {
      for (final CommitNode parent : node.getParents()) {
        if (parent != null && !parent.isSkipped()) {
          firstParent = parent;
          break;
        }
      }
    }

    final TailNode result = findBranchFor(node, firstParent);
    if (result == null) {
      throw new com.miratra.svngitkit.core.error.GitKitException2("Failed to find branch for commit " + node.getCommitId());
    }

    return result;
  }

  @Nullable
  private TailNode findBranchFor(MutableTailNode node, CommitNode natural) {
    // Without shelves the result is never checked against the filter, and its primary branch is
    // null.
    if (!config.hasShelf()) {
      return new TailNode(node, null, natural);
    }

    // Each source is tried only when the one before it produced nothing, so the list is never
    // empty past the tmp step.
    List<Assignment> branches = node.getSortedCandidates();
    if (branches.isEmpty()) {
      branches = collectCandidateRefs(node.getCommit());
    }
    if (branches.isEmpty()) {
      branches = listFallbackRefs(node);
    }
    if (branches.isEmpty()) {
      // getTmpShelf throws when the layout has no "tmp" shelf, so this last step either yields one
      // candidate or aborts the search.
      final Ref2 branch = getTmpShelf();
      branches = Collections.singletonList(Assignment.of(branch, Rating.TMP_SHELF));
    }

    for (final Assignment assignment : branches) {
      Ref2 shelf = assignment.getBranch();
      // A candidate that is not a shelf is swapped for the layout's shelf of the same short name;
      // when none exists it is skipped.
      if (!shelf.isShelf()) {
        shelf = config.findRefByKind(shelf.getShortName(), RefType.SHELF);
      }

      if (shelf == null) {
        continue;
      }

      final TailNode result = new TailNode(node, shelf, natural);
      // A shelf the filter rejects is dropped, and the loop moves on to the next, lower-placed
      // candidate.
      if (!graph.accept(result, repository)) {
        continue;
      }

      return result;
    }

    // try numbered shelf names: "<name>.0", "<name>.1", ...
    for (final Assignment assignment : branches) {
      // Uses each candidate's own short name even if it was not a shelf. For "trunk" this tries
      // "trunk.0", "trunk.1" and so on, and the first one that exists and is accepted wins.
      for (int i = 0; i < MAX_SHELF_SUFFIX; i++) {
        final String branchName = assignment.getBranch().getShortName();
        final String shelfName = branchName + "." + i;
        final Ref2 shelf = config.findRefByKind(shelfName, RefType.SHELF);

        if (shelf != null) {
          final TailNode result = new TailNode(node, shelf, natural);
          if (graph.accept(result, repository)) {
            return result;
          }
        }
      }
    }

    // try shelf names suffixed with a growing prefix of the commit id
    for (final Assignment assignment : branches) {
      final String commitId = node.getCommitId().toString();
      // Prefix lengths run from 3 up to one less than the id string length; a 40-character id
      // gives 37 tries, from 3 to 39 characters.
      for (int i = 3; i < commitId.length(); i++) {
        final String branchName = assignment.getBranch().getShortName();
        final String shelfName = branchName + "-" + commitId.substring(0, i);
        final Ref2 shelf = config.findRefByKind(shelfName, RefType.SHELF);
        if (shelf != null) {
          final TailNode result = new TailNode(node, shelf, natural);
          if (graph.accept(result, repository)) {
            return result;
          }
        }
      }
    }

    // Every pass failed; findBranch turns this null into an exception.
    return null;
  }

  @NotNull
  private Ref2 getTmpShelf() {
    final String name = "tmp";
    final Ref2 branch = config.findRefByKind(name, RefType.SHELF);

    if (branch == null) {
      throw new com.miratra.svngitkit.core.error.GitKitException2("Failed to create a shelf for name '" + name + "': invalid refspec specified");
    }

    return branch;
  }

  /**
   * Searches outward through child edges level by level, starting from the commit. At each level
   * it adds up the candidate scores per ref over all edges. The first level with any score returns
   * its refs, ordered by the reverse of Assignment's natural order. An edge holding more than one
   * commit puts its from-commit into the next level. The search ends empty when a level yields no
   * scores and adds nothing new.
   */
  private List<Assignment> collectCandidateRefs(CommitNode commit) {
    if (commit.getChildEdges().isEmpty()) {
      return Collections.emptyList();
    }

    Set<CommitNode> pending = new LinkedHashSet<CommitNode>();
    pending.add(commit);

    while (!pending.isEmpty()) {
      // Ratings are reset for each level, so scores from different levels are never mixed.
      final Set<CommitNode> nextPending = new LinkedHashSet<CommitNode>();
      final Map<Ref2, SumRating> ratings = new HashMap<Ref2, SumRating>();

      for (final CommitNode child : pending) {
        for (final CommitEdge edge : child.getChildEdges()) {
          for (final Assignment assignment : edge.getBranchCandidates()) {
            final Ref2 ref = assignment.getBranch();
            SumRating rating = ratings.get(ref);
            if (rating == null) {
              rating = new SumRating();
              ratings.put(ref, rating);
            }

            rating.accumulate(assignment.getScore());
          }

          if (edge.getCommits().size() > 1) {
            nextPending.add(edge.getFromCommit());
          }
        }
      }

      if (!ratings.isEmpty()) {
        final List<Assignment> result = new ArrayList<Assignment>();

        for (final Map.Entry<Ref2, SumRating> entry : ratings.entrySet()) {
          result.add(Assignment.of(entry.getKey(), entry.getValue().result()));
        }

        Collections.sort(result, Collections.reverseOrder());

        return result;
      }

      pending = nextPending;
    }

    return Collections.emptyList();
  }

  private List<Assignment> listFallbackRefs(MutableTailNode node) {
    // One entry per parent whose pushed ref's SVN pattern matches a repository entry; all such
    // entries get the same PUSHED_PARENT rating, in parent order.
    if (node.getParentCount() == 0) {
      return Collections.emptyList();
    }

    final List<Assignment> result = new ArrayList<Assignment>();
    for (final CommitNode parent : node.getParents()) {
      final PushedRef ref = parent.getPushedRef();
      if (ref == null) {
        continue;
      }

      final Ref2 repositoryInfo = config.findRepositoryInfoByName(ref.getRef().getSvnPattern());
      if (repositoryInfo == null) {
        continue;
      }

      result.add(Assignment.of(repositoryInfo, Rating.PUSHED_PARENT));
    }

    return result;
  }
}
