/*
 * Wraps a walked commit as a graph-building node. bindMatchers reads the commit's author,
 * committer, message, time and tree into CommitMetadata and asks each Matcher2 for a task. build
 * then adds this commit to its parents' child sets, hands CommitGraphPath objects on, and freezes
 * and returns the resulting CommitNode2. Paths flow from child to parent: a commit either opens a
 * new path per parent or extends the one path it received from its only child, and passes it on
 * through the parent's addSkippedPath. That hand-off writes into the parent's node, so a child
 * must be built before its parent is frozen.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.translator.commitmessage.LinkResolver;
import org.tmatesoft.translator.commitmessage.MatchResult;
import org.tmatesoft.translator.commitmessage.Matcher2;

public class CommitGraphBuilder extends RevCommit {

  /**
   * Node being filled in, returned by build after freeze; once frozen, its path collections reject
   * additions.
   */
  private final CommitNode2 node;
  /**
   * Builders of children that have already run build and linked themselves here; created lazily,
   * so it stays null for a commit no child has reached yet.
   */
  private Set<CommitGraphBuilder> childNodes;
  /**
   * Tasks from the matchers for this commit, filled by bindMatchers; build replaces it with an
   * immutable empty list, so tasks can only be added before build.
   */
  private List<TaskProvider> tasks;

  public CommitGraphBuilder(AnyObjectId commitId) {
    super(commitId);
    // copy() gives a JGit ObjectId independent of the passed id, which may be a mutable instance.
    final CommitId commitId1 = CommitId.of(commitId.copy());
    this.node = new CommitNode2(commitId1);
    this.tasks = new ArrayList<TaskProvider>();
    this.childNodes = null;
  }

  void bindMatchers(List<Matcher2> matchers) {
    final CommitMetadata nodeInfo = buildMetadata();
    node.setRefState(nodeInfo);

    for (Matcher2 matcher : matchers) {
      // A matcher returns null when it has no task for this commit, and such results are dropped.
      final TaskProvider task = matcher.createKey(nodeInfo, getParentCount());
      if (task != null) {
        tasks.add(task);
      }
    }
  }

  private CommitMetadata buildMetadata() {
    // Fails when the commit body was not parsed, since the identities, message and tree below are
    // read from it.
    Log.assertNotNull(getRawBuffer(), "Failed to fetch message, author and date for commit " + getCommitId());
    final PersonIdent author = getAuthorIdent();
    final PersonIdent committer = getCommitterIdent();
    final String message = getFullMessage();
    // Commit time is in seconds; CommitMetadata widens it to long.
    final int commitTime = getCommitTime();
    final CommitId treeId = CommitId.of(getTree().getId());
    return new CommitMetadata(author, committer, message, commitTime, treeId);
  }

  public void setPushedCommit(PushedCommit pushedCommit) {
    node.setPushedCommit(pushedCommit);
  }

  Set<CommitGraphBuilder> getChildNodes() {
    if (childNodes == null) {
      childNodes = new LinkedHashSet<CommitGraphBuilder>();
    }
    return childNodes;
  }

  private Set<CommitGraphPath> getSkippedPaths() {
    return node.getSkippedPaths();
  }

  private List<CommitGraphPath> getLinkList() {
    return node.getLinkList();
  }

  public CommitNode2 build(RefSnapshot targetGraph, List<Matcher2> matchers) {
    // Order matters: parents learn of this child first, then paths and tasks are assigned, and
    // only then are the node's collections frozen.
    linkParents();

    assignTasks(targetGraph, matchers);

    node.freeze();
    tasks = Collections.emptyList();

    return node;
  }

  private void linkParents() {
    for (int i = 0; i < getParentCount(); i++) {
      final CommitGraphBuilder nodeBuilder = (CommitGraphBuilder)getParent(i);
      nodeBuilder.addChildNode(this);
    }
  }

  private void addChildNode(CommitGraphBuilder nodeBuilder) {
    getChildNodes().add(nodeBuilder);
  }

  private void assignTasks(RefSnapshot targetGraph, List<Matcher2> matchers) {
    if (needsFullTraversal(targetGraph)) {
      appendSkippedPaths(matchers, targetGraph);
      createParentTasks(targetGraph, matchers);
    } else {
      continueSingleParent(matchers);
    }
  }

  /**
   * Full traversal is needed unless the commit is a plain link in a chain: exactly one parent,
   * exactly one child built so far, no pushed commit, and no ref other than tags at it. For
   * example, a linear commit with one parent, one child and only a tag stays on its child's path.
   */
  private boolean needsFullTraversal(RefSnapshot targetGraph) {
    if (getParentCount() != 1) {
      return true;
    }

    if (getChildNodes().size() != 1) {
      return true;
    }

    if (hasTranslation()) {
      return true;
    }

    for (RefKey refKey : targetGraph.getRefsAt(getCommitId())) {
      if (!refKey.isTag()) {
        return true;
      }
    }

    return false;
  }

  private void appendSkippedPaths(List<Matcher2> matchers, RefSnapshot targetGraph) {
    // A commit with no incoming paths gets nothing appended.
    if (getSkippedPaths().isEmpty()) {
      return;
    }

    // otherwise we need to append each task from each path to current node
    for (CommitGraphPath link : getSkippedPaths()) {
      link.appendWithIndex(node, tasks, getParentCount(), matchers);
      link.finalizeFromNodes(matchers);
    }

    // Resolves the paths now reaching this node against the ref snapshot, and writes each match
    // back into the path it belongs to before the paths are frozen.
    for (MatchResult result : new LinkResolver(targetGraph).resolve(node.getSkipped())) {
      ((CommitGraphPath)result.getGroup()).restoreFrom(result);
    }

    for (CommitGraphPath link : getSkippedPaths()) {
      link.freeze();
    }
  }

  private void createParentTasks(RefSnapshot targetGraph, List<Matcher2> matchers) {
    if (hasTranslation() || getParentCount() == 0) {
      // either this node is translated or it is an initial commit - nothing to do here
      return;
    }

    for (int i = 0; i < getParentCount(); i++) {
      final CommitGraphBuilder parent = (CommitGraphBuilder)getParent(i);
      // The same ref set is fetched for every parent, since it depends only on this commit.
      final Set<RefKey> refKeys = targetGraph.getRefsAt(getCommitId());

      // One new path per parent, tagged with the parent index; for example, a two-parent merge
      // creates paths 0 and 1 and gives each to its own parent.
      final CommitGraphPath link = new CommitGraphPath(i);

      link.appendMerge(node, tasks, matchers, refKeys, getParentCount());
      getLinkList().add(link);
      parent.addSkippedPath(link);
    }
  }

  private void addSkippedPath(CommitGraphPath link) {
    getSkippedPaths().add(link);
  }

  private void continueSingleParent(List<Matcher2> matchers) {
    // Takes the first incoming path; with an empty skipped set next() throws
    // NoSuchElementException, so this relies on the child having handed a path down.
    final CommitGraphPath link = getSkippedPaths().iterator().next();
    final CommitGraphBuilder parent = (CommitGraphBuilder)getParent(0);
    link.appendBranch(node, tasks, matchers);
    getLinkList().add(link);
    parent.addSkippedPath(link);
  }

  /**
   * A boundary is an untranslated commit that is a root or has at least one translated parent, for
   * example an unpushed commit on top of a pushed one; push collects these as pending nodes.
   */
  boolean isBoundary() {
    if (hasTranslation()) {
      return false;
    }

    if (getParentCount() == 0) {
      return true;
    }

    for (int i = 0; i < getParentCount(); i++) {
      final CommitGraphBuilder parent = (CommitGraphBuilder)getParent(i);
      if (parent.hasTranslation()) {
        return true;
      }
    }

    return false;
  }

  public CommitId getCommitId() {
    return node.getCommitId();
  }

  public boolean hasTranslation() {
    return node.isTranslated();
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();

    sb.append("GsCommitGraphNodeBuilder");
    sb.append("{childNodes={");
    if (childNodes == null) {
      sb.append("null");
    } else {
      for (CommitGraphBuilder builder : childNodes) {
        sb.append(builder.getCommitId()).append(", ");
      }
    }
    sb.append("}, attributes=").append(tasks);
    sb.append(", node=").append(node);
    sb.append('}');

    return sb.toString();
  }

}
