/*
 * Wraps one commit node together with its commit info and a set of refs, and gives filtered views
 * of those refs plus neighbour lists read from the commit. The parent and child node lists are
 * fetched from the commit on first use and then kept, so later calls reuse the first result.
 * MutableTailNode extends it to collect branch candidates during resolution, and TailNode extends
 * it to hold the chosen branch and its ratings.
 */
package org.tmatesoft.translator.branch;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.CommitEdge;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.PushedRef;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.graph.RefType;

public abstract class BaseTailNode {

  private final CommitNode commit;
  private final CommitInfo graph;
  /**
   * The full ref set given at construction; getRefs with no kinds hands back this same set object.
   */
  private final Set<Ref2> refs;

  /**
   * Null until the first getAncestors call, which fills it from the commit's children; parents
   * below is cached the same way.
   */
  private Set<CommitNode> ancestors;
  private List<CommitNode> parents;

  public BaseTailNode(CommitNode commit, CommitInfo graph, Set<Ref2> refs) {
    this.commit = commit;
    this.graph = graph;
    this.refs = refs;
  }

  public CommitNode getCommit() {
    return commit;
  }

  public Set<Ref2> getBranches() {
    return getRefs(RefType.BRANCH);
  }

  public Set<Ref2> getTags() {
    return getRefs(RefType.TAG);
  }

  public Set<Ref2> getShelves() {
    return getRefs(RefType.SHELF);
  }

  /**
   * With no kinds (or null), returns the stored set itself. Otherwise builds a new set in the
   * stored order that keeps each ref whose kind is listed. For example, kinds BRANCH and TAG over
   * refs [branch a, shelf b, tag c] give {a, c}. A kind listed twice adds nothing extra, because
   * the result is a set.
   */
  public Set<Ref2> getRefs(RefType ... kinds) {
    if (kinds != null && kinds.length != 0) {
      final Set<Ref2> result = new LinkedHashSet<Ref2>(this.refs.size());
      for (final Ref2 ref : this.refs) {
        for (RefType kind : kinds) {
          if (ref.getKind() == kind) {
            result.add(ref);
          }
        }
      }

      return result;
    } else {
      return this.refs;
    }
  }

  @NotNull
  public CommitId getCommitId() {
    return commit.getCommitId();
  }

  public boolean isTranslated() {
    return commit.isTranslated();
  }

  public PushedRef getSource() {
    return commit.getPushedRef();
  }

  public CommitInfo getGraph() {
    return graph;
  }

  public Set<CommitEdge> getLinks() {
    return commit.getChildEdges();
  }

  public List<CommitEdge> getOrderedLinks() {
    return commit.getParentEdges();
  }

  /**
   * Returns the commit's children, not its parents, and caches that set on the first call.
   */
  public Set<CommitNode> getAncestors() {
    if (ancestors == null) {
      ancestors = commit.getChildren();
    }

    return ancestors;
  }

  public Set<CommitId> getAncestorCommitIds() {
    // When there are none, returns a shared empty set; otherwise it builds a fresh set of ids in
    // the same order as the node set.
    if (getAncestors().isEmpty()) {
      return Collections.emptySet();
    }

    final Set<CommitId> commitIds = new LinkedHashSet<CommitId>();
    for (final CommitNode ancestor : getAncestors()) {
      commitIds.add(ancestor.getCommitId());
    }

    return commitIds;
  }

  public int getAncestorCount() {
    return getAncestors().size();
  }

  public List<CommitNode> getParents() {
    if (parents == null) {
      parents = commit.getParents();
    }

    return parents;
  }

  public int getParentCount() {
    return getParents().size();
  }

  /**
   * True when every parent is translated or skipped; also true when there are no parents.
   */
  public boolean hasOnlyIgnoredParents() {
    // Stops at the first parent that is neither translated nor skipped; an empty parent list falls
    // through to true.
    for (final CommitNode parent : getParents()) {
      if (!parent.isTranslated() && !parent.isSkipped()) {
        return false;
      }
    }

    return true;
  }
}
