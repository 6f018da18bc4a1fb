/*
 * Builds the next TranslationPlan after a commit action. It takes a fresh ref snapshot and, if SVN
 * revisions were committed, checks that refs moved consistently. It then diffs the fresh snapshot
 * against the last plan's target. Next it walks from the last plan's pending nodes toward their
 * ancestors, level by level. A node whose commit has a pushed counterpart gets it attached and
 * passes its ancestors on. The skip-rule commit is marked pending and also passes its ancestors
 * on. Any other node ends that branch of the walk and is collected. The optional tracker is told
 * about pending nodes and about pushes, so it can handle skipped ancestors.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.model.MappingRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.translator.command2.TranslationResult;
import org.tmatesoft.translator.repository.RepositoryEvent;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.util.Version;

public class PushPlanner {

  private final GitSvnRepository repository;
  private final PushedCommitLookup pushedCommitLookup;
  private final GraphFactory graphFactory;
  /**
   * Optional; every use is null-checked, so planning also works without tracking skipped
   * ancestors.
   */
  private final SkippedAncestorTracker skippedTracker;

  public PushPlanner(GitSvnRepository repository, PushedCommitLookup pushedCommitLookup, GraphFactory graphFactory, SkippedAncestorTracker skippedTracker) {
    this.repository = repository;
    this.pushedCommitLookup = pushedCommitLookup;
    this.graphFactory = graphFactory;
    this.skippedTracker = skippedTracker;
  }

  public TranslationPlan plan(TranslationPlan lastPlan, TranslationResult commitAction) {
    final RefSnapshot targetGraph = graphFactory.createGraph(repository);

    // Null entries are dropped, so an action that produced no revisions counts as no commit.
    final List<SVNCommitInfo> commitInfos = filterCommitInfos(commitAction.getCommitInfos());
    if (!commitInfos.isEmpty()) {
      // When revisions were committed, refs must differ from the last plan's snapshot; an equal
      // snapshot is reported as an error, otherwise the changed shelf refs are checked.
      if (!targetGraph.equals(lastPlan.getSourceGraph())) {
        checkForConflicts(targetGraph, lastPlan, commitInfos);
      } else {
        throw buildRevisionError(commitInfos);
      }
    }

    // The previous target snapshot becomes the source, so the diff compares the fresh snapshot
    // with it.
    final RefSnapshot sourceGraph = lastPlan.getTargetGraph();
    final ReferenceDiff refMap = ReferenceDiff.compare(targetGraph, sourceGraph);

    final Set<CommitNode> updatedNodes = lastPlan.getUpdatedNodes();
    // The skip rule names the commit that stops the walk; the nodes collected become the new
    // pending set, while the updated nodes carry over unchanged.
    final Set<CommitNode> pendingNodes = collectUpdatedNodes(lastPlan, commitAction.getTask().getSkipRule());

    return new TranslationPlan(targetGraph, sourceGraph, refMap, updatedNodes, pendingNodes);
  }

  /**
   * Checks only shelf refs that were added or moved and that the previous target snapshot did not
   * already place at their new commit. One fails when its new commit carries any other ref; for
   * example, a shelf moved to a commit that also has a branch gives two refs, and the error lists
   * the branch.
   */
  private void checkForConflicts(RefSnapshot targetGraph, TranslationPlan previousPlan, List<SVNCommitInfo> commitInfos) {
    final RefSnapshot previousTargetGraph = previousPlan.getSourceGraph();

    final ReferenceDiff newMap = ReferenceDiff.compare(previousTargetGraph, targetGraph);

    for (Map.Entry<RefKey, ReferenceModification> entry : newMap.getModifications().entrySet()) {
      final RefKey refKey = entry.getKey();
      final ReferenceModification modification = entry.getValue();

      if (!refKey.isShelf()) {
        continue;
      }

      if (!modification.isAdded() && !modification.isMoved()) {
        continue;
      }

      final CommitId newCommit = modification.getNewCommit();

      final Set<RefKey> previousRefKeys = previousPlan.getTargetGraph().getRefsAt(newCommit);
      if (previousRefKeys.contains(refKey)) {
        continue;
      }

      final Set<RefKey> refKeys = targetGraph.getRefsAt(newCommit);

      if (refKeys.size() > 1) {
        throw buildConflictError(newCommit, refKey, refKeys, commitInfos);
      }
    }
  }

  private List<SVNCommitInfo> filterCommitInfos(List<SVNCommitInfo> commitInfos) {
    // A null list and an empty list are treated alike.
    if (commitInfos == null || commitInfos.isEmpty()) {
      return Collections.emptyList();
    }

    final List<SVNCommitInfo> filteredList = new ArrayList<SVNCommitInfo>(commitInfos.size());
    for (SVNCommitInfo commitInfo : commitInfos) {
      if (commitInfo != null) {
        filteredList.add(commitInfo);
      }
    }

    return filteredList;
  }

  private GitKitException2 buildConflictError(CommitId commitId, RefKey refKey, Set<RefKey> refKeys, List<SVNCommitInfo> commitInfos) {
    final StringBuilder sb = new StringBuilder();
    sb.append("Pushed changes have not been translated due to internal error occurred after committing ");

    // Singular for one revision, as in "revision 7"; otherwise a comma list, as in "revisions 7,
    // 8, 9".
    if (commitInfos.size() == 1) {
      final long revision = commitInfos.get(0).getNewRevision();
      sb.append("revision ").append(revision);
    } else {
      sb.append("revisions ");

      for (Iterator<SVNCommitInfo> iterator = commitInfos.iterator(); iterator.hasNext(); ) {
        final SVNCommitInfo commitInfo = iterator.next();
        final long revision = commitInfo.getNewRevision();
        sb.append(revision);
        if (iterator.hasNext()) {
          sb.append(", ");
        }
      }
    }

    sb.append("\n");
    sb.append(refKey.describe()).append(" was unexpectedly set to commit ").append(commitId);
    sb.append(" which already has the following refs:");

    for (RefKey r : refKeys) {
      // The offending ref itself is left out of the list.
      if (!refKey.equals(r)) {
        sb.append("\n").append(r);
      }
    }

    sb.append("\nPlease report this failure along with the logs to ").append(Version.getInstance().getIssuesTrackerUrl());
    return new GitKitException2(sb.toString());
  }

  private GitKitException2 buildRevisionError(List<SVNCommitInfo> commitInfos) {
    final StringBuilder sb = new StringBuilder();
    sb.append("Pushed changes have not been translated due to internal error occurred after committing ");

    if (commitInfos.size() == 1) {
      final long revision = commitInfos.get(0).getNewRevision();
      sb.append("revision ").append(revision);
    } else {
      sb.append("revisions ");

      for (Iterator<SVNCommitInfo> iterator = commitInfos.iterator(); iterator.hasNext(); ) {
        final SVNCommitInfo commitInfo = iterator.next();
        final long revision = commitInfo.getNewRevision();
        sb.append(revision);
        if (iterator.hasNext()) {
          sb.append(", ");
        }
      }
    }

    sb.append("\nPlease report this failure along with the logs to ").append(Version.getInstance().getIssuesTrackerUrl());
    return new GitKitException2(sb.toString());
  }

  /**
   * Walks level by level from the previous plan's pending nodes, with each level producing the
   * next through processNode until a level is empty. Levels are separate sets, so a node reached
   * again in a later level is processed again, but the result set holds no duplicates.
   */
  private Set<CommitNode> collectUpdatedNodes(TranslationPlan previousPlan, CommitId fromCommit) {
    final Set<CommitNode> updatedNodes = new LinkedHashSet<CommitNode>();

    Set<CommitNode> currentNodes = new LinkedHashSet<CommitNode>(previousPlan.getPendingNodes());

    while (!currentNodes.isEmpty()) {
      final Set<CommitNode> nextNodes = new LinkedHashSet<CommitNode>();
      for (CommitNode node : currentNodes) {
        processNode(node, updatedNodes, nextNodes, fromCommit);
      }
      currentNodes = nextNodes;
    }

    return updatedNodes;
  }

  /**
   * Three outcomes: the skip-rule commit is marked pending and its ancestors go to the next level;
   * a commit with a pushed counterpart gets it attached and its ancestors go on; any other commit
   * is collected and its ancestors are not visited from here.
   */
  private void processNode(CommitNode node, Set<CommitNode> updatedNodes, Set<CommitNode> pendingNodes, CommitId fromCommit) {
    final CommitNode2 node1 = (CommitNode2)node;

    if (node1.getCommitId().equals(fromCommit)) {
      node1.markPending();
      pendingNodes.addAll(node1.getAncestors());

      if (skippedTracker != null) {
        skippedTracker.addPending(node1);
      }

      return;
    }

    final PushedCommit pushedCommit = pushedCommitLookup.resolve(node1.getCommitId());
    if (pushedCommit != null) {
      node1.setPushedCommit(pushedCommit);

      if (skippedTracker != null) {
        // The event records a git-to-SVN move, with a mapping from the pushed ref's path and
        // revision to this commit.
        final RepositoryEvent event = buildRepositoryEvent(node1.getCommitId(), pushedCommit);
        skippedTracker.pushSkippedAncestors(node1, event);
      }

      pendingNodes.addAll(node1.getAncestors());
      return;
    }

    updatedNodes.add(node1);
  }

  private RepositoryEvent buildRepositoryEvent(CommitId commitId, PushedCommit pushedCommit) {
    return new RepositoryEvent(repository.getLayout().getGitDir(),
        SyncDirection.GIT_TO_SVN,
        new MappingRecord(pushedCommit.getRef().getPath(), pushedCommit.getRevision(), commitId),
        pushedCommit.getRevision(),
        commitId);
  }

}
