/*
 * Holds the translation state of one commit and its place in the path structure. That state is a
 * pushed commit once translated, a pending flag, the set of paths passing through the commit
 * (skipped) and the list of paths it continues toward its parents (links). Neighbours are found by
 * position in a path's sibling order: getAncestors takes the node before this one on each skipped
 * path, and getParents takes the node after it on each link. The metadata is held only weakly, and
 * freeze makes both collections read-only.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Graph node for one commit. Equality and the hash use the commit id and pushed commit, so
 * marking a node pending leaves its hash unchanged.
 */
public class CommitNode2 implements CommitNode {

  private final CommitId commitId;
  private PushedCommit pushedCommit;

  /**
   * Weak reference, so getRefState returns null once the metadata is no longer strongly held
   * elsewhere and has been collected.
   */
  private WeakReference<CommitMetadata> refState;
  private boolean pending;
  private Set<CommitGraphPath> skipped;
  private List<CommitGraphPath> links;

  public CommitNode2(CommitId commitId) {
    this.commitId = commitId;
    pushedCommit = null;
    skipped = new LinkedHashSet<CommitGraphPath>();
    links = new ArrayList<CommitGraphPath>();
    pending = false;
  }

  @Override
  public CommitId getCommitId() {
    return commitId;
  }

  /**
   * A node counts as translated once a pushed commit is attached.
   */
  @Override
  public boolean isTranslated() {
    return pushedCommit != null;
  }

  @Override
  public PushedCommit getPushedCommit() {
    return pushedCommit;
  }

  void setPushedCommit(PushedCommit pushedCommit) {
    this.pushedCommit = pushedCommit;
  }

  @Override
  public CommitMetadata getRefState() {
    return refState.get();
  }

  void setRefState(CommitMetadata refState) {
    this.refState = new WeakReference<CommitMetadata>(refState);
  }

  @Override
  public boolean isPending() {
    return pending;
  }

  void markPending() {
    pending = true;
  }

  Set<CommitGraphPath> getSkippedPaths() {
    return skipped;
  }

  @Override
  public Set<CommitLink> getSkipped() {
    // Raw casts expose the same collection under the interface type without copying; after freeze
    // the view is read-only too.
    return (Set)skipped;
  }

  List<CommitGraphPath> getLinkList() {
    return links;
  }

  @Override
  public List<CommitLink> getLinks() {
    return (List)links;
  }

  @Override
  public Set<CommitNode> getAncestors() {
    final Set<CommitNode> ancestors = new LinkedHashSet<CommitNode>(getSkipped().size());
    for (CommitGraphPath link : skipped) {
      ancestors.add(findChild(link));
    }
    return Collections.unmodifiableSet(ancestors);
  }

  /**
   * Returns the sibling just before this node on the path; for example, siblings [A, B, this, D]
   * give B. Throws when this node comes first, and returns the last sibling when this node is not
   * on the path.
   */
  private CommitNode findChild(CommitGraphPath link) {
    CommitNode child = null;
    for (CommitNode linkNode : link.getSiblings()) {
      if (linkNode == this) {
        break;
      }
      child = linkNode;
    }
    if (child == null) {
      throw new GitKitException2("Failed to find child for commit " + getCommitId() + " on path " + link);
    }
    return child;
  }

  /**
   * Depth counts the paths passing through this node, not a distance in the graph.
   */
  @Override
  public int getDepth() {
    return skipped.size();
  }

  @Override
  public List<CommitNode> getParents() {
    final List<CommitNode> parents = new ArrayList<CommitNode>(links.size());
    for (CommitGraphPath link : links) {
      final CommitNode parent = attachLink(link);
      if (parent != null) {
        parents.add(parent);
      }
    }
    return Collections.unmodifiableList(parents);
  }

  @Override
  public CommitNode attachLink(CommitLink link) {
    boolean nextOne = false;
    for (CommitNode parent : link.getSiblings()) {
      if (parent == this) {
        nextOne = true;
      } else if (nextOne) {
        return parent;
      }
    }
    return null;
  }

  /**
   * The index equals the number of links this node holds.
   */
  @Override
  public int getIndex() {
    return links.size();
  }

  /**
   * After this, adding through getSkippedPaths or getLinkList throws
   * UnsupportedOperationException, so every path must be added before the node is frozen.
   */
  void freeze() {
    skipped = Collections.unmodifiableSet(skipped);
    links = Collections.unmodifiableList(links);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final CommitNode2 graphNode = (CommitNode2)o;

    if (!commitId.equals(graphNode.commitId)) return false;
    // Attaching a pushed commit changes equality and hash, so a node put in a hash set before
    // setPushedCommit may not be found there afterwards.
    if (pushedCommit != null ? !pushedCommit.equals(graphNode.pushedCommit) : graphNode.pushedCommit != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = commitId.hashCode();
    result = 31 * result + (pushedCommit != null ? pushedCommit.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    final String pendingStr;
    if (pushedCommit != null) {
      pendingStr = pushedCommit.toString();
    } else if (pending) {
      pendingStr = "skipped";
    } else {
      pendingStr = "not pushed";
    }
    return "CommitGraphNode[" + commitId + " " + pendingStr + ']';
  }
}
