package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.repository.EditorSink;
import org.tmatesoft.translator.repository.RepositoryEvent;
import org.tmatesoft.translator.repository.SkippedRevisionEvent;
import org.tmatesoft.translator.logging.Log2;

/**
 * Holds commits whose emission was put off and emits them once a later flushed commit reaches them
 * as skipped ancestors. An id is emitted at most once, because emitted ids are never added to
 * pending again.
 */
public class SkippedCommitQueue {

  /**
   * Insertion order is kept, so flush emits matching ids in the order they were added.
   */
  private final Set<CommitId> pending;
  private final Set<CommitId> emitted;
  private final EditorSink sink;

  public SkippedCommitQueue(@NotNull EditorSink sink) {
    this.sink = sink;
    pending = new LinkedHashSet<CommitId>();
    emitted = new HashSet<CommitId>();
  }

  /**
   * Ignores commits already emitted. Adding the same id twice keeps a single entry.
   */
  public void addPending(@NotNull CommitNode commit) {
    if (!emitted.contains(commit.getCommitId())) {
      pending.add(commit.getCommitId());
    }
  }

  /**
   * Emits every pending id found among the skipped ancestors of the given commit, then
   * moves it from pending to emitted. Does nothing when nothing is pending.
   */
  public void flush(@NotNull CommitNode commit, @NotNull RepositoryEvent context) {
    if (pending.isEmpty()) {
      return;
    }

    final Set<CommitId> ancestors = collectSkippedAncestors(commit);
    if (ancestors.isEmpty()) {
      return;
    }

    for (final Iterator<CommitId> iterator = pending.iterator(); iterator.hasNext(); ) {
      final CommitId pendingId = iterator.next();
      if (ancestors.contains(pendingId) && !emitted.contains(pendingId)) {
        emit(pendingId, context);
        // Recording the id as emitted before removing it keeps addPending from queuing it again
        // later.
        emitted.add(pendingId);
        // The id is removed through the iterator, so the loop does not throw a
        // ConcurrentModificationException.
        iterator.remove();
      }
    }
  }

  @NotNull
  private Set<CommitId> collectSkippedAncestors(CommitNode tip) {
    // The walk starts only if at least one direct parent is skipped and not yet emitted. Otherwise
    // the result is empty.
    boolean hasPendingAncestor = false;
    for (final CommitNode parent : tip.getParents()) {
      if (parent.isSkipped() && !emitted.contains(parent.getCommitId())) {
        hasPendingAncestor = true;
      }
    }

    if (!hasPendingAncestor) {
      return Collections.emptySet();
    }

    final Set<CommitId> ancestors = new HashSet<CommitId>();
    Map<CommitId, CommitNode> latestIds = new LinkedHashMap<CommitId, CommitNode>();
    latestIds.put(tip.getCommitId(), tip);

    // Limits the walk to bound a cyclic graph. For example, 3 pending ids give 2*3+100 = 106
    // steps.
    final int maxSteps = 2 * pending.size() + 100;

    // The extra pass at i == maxSteps logs an error and then still expands once more before the
    // loop stops.
    for (int i = 0; i <= maxSteps && !latestIds.isEmpty(); i++) {
      if (i == maxSteps) {
        Log2.getInstance().error("Internal error: infinite cycle while fetching skipped ancestors for commit %s", tip);
      }

      latestIds = expandFrontier(ancestors, latestIds);
    }

    return ancestors;
  }

  /**
   * Moves the frontier one level toward the parents. Pushed commits reached on the way are added
   * to the ancestors.
   */
  private Map<CommitId, CommitNode> expandFrontier(Set<CommitId> ancestors, Map<CommitId, CommitNode> latestIds) {
    final Map<CommitId, CommitNode> expanded = new LinkedHashMap<CommitId, CommitNode>();
    for (final Iterator<CommitNode> frontierIterator = latestIds.values().iterator(); frontierIterator.hasNext(); ) {
      final CommitNode frontier = frontierIterator.next();
      for (final CommitEdge edge : frontier.getParentEdges()) {
        boolean isTraversed = false;
        for (final CommitNode edgeParent : edge.getCommits()) {
          if (edgeParent == frontier) {
            // the frontier commit itself
            isTraversed = true;
            continue;
          }

          // Only entries after the frontier itself in the edge's child list are visited.
          if (!isTraversed) {
            // still before the frontier commit
            continue;
          }

          // stop at a translated or at an already emitted commit
          if (edgeParent.isTranslated() ||
              emitted.contains(edgeParent.getCommitId())) {
            // The break stops the rest of this edge at a translated or at an emitted commit. Later
            // edges of the same frontier commit are still visited.
            break;
          }


          if (edgeParent.isSkipped()) {
            ancestors.add(edgeParent.getCommitId());
          }

          // the edge ends at a commit whose own edges go on, so that commit forms the next frontier
          if (edgeParent == edge.getToCommit()) {
            expanded.put(edgeParent.getCommitId(), edgeParent);
          }
        }
      }
    }

    return expanded;
  }

  private void emit(@NotNull CommitId id, @NotNull RepositoryEvent context) {
    sink.onEvent(new SkippedRevisionEvent(id, context));
  }

}
