/*
 * Turns the difference between two ref snapshots into a push plan. push diffs the snapshots and
 * opens a RefUpdateChecker over them. Depending on the mode, it finds non-fast-forward refs and
 * reports them or fails on them. It then pulls commits one by one from the checker, builds each
 * into a CommitNode2, and sorts them into updated and pending sets for a TranslationPlan. replay
 * walks the same way without planning and feeds each built commit to a consumer. The checker is
 * closed in finally in both methods.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.fetch.CommitOption;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.commitmessage.Matcher2;

public class PushProcessor {

  /**
   * The progress message of each node count reported while collecting the plan.
   */
  public static final com.miratra.svngitkit.core.fetch.NotificationMessage DIFF_MESSAGE = CommitDiffMessage.DIFF_MESSAGE;

  private final GitSvnRepository repository;
  private final PushedCommitLookup hasEntryCache;
  private final List<Matcher2> matchers;
  private final RefSnapshot sourceGraph;
  private final RefSnapshot targetGraph;

  public PushProcessor(GitSvnRepository repository, PushedCommitLookup hasEntryCache, List<Matcher2> matchers, RefSnapshot sourceGraph, RefSnapshot targetGraph) {
    this.repository = repository;
    this.hasEntryCache = hasEntryCache;
    this.matchers = matchers;
    this.sourceGraph = sourceGraph;
    this.targetGraph = targetGraph;
  }

  /**
   * IGNORE skips detection and leaves the rejected set null; DETECT computes and reports the
   * non-fast-forward refs; REJECT also throws NonFastForwardException when any exist, and the
   * checker is still closed on that path.
   */
  public PushResult push(CommitOption monitor, PushMode pushMode) {
    if (monitor == null) {
      // A null monitor is replaced so later calls need no null checks.
      monitor = CommitOption.NOOP;
    }

    final ReferenceDiff refMap = ReferenceDiff.compare(targetGraph, sourceGraph);

    Set<RefKey> nonFastForwardRefs = null;

    RefUpdateChecker updateChecker = null;
    try {
      updateChecker = new RefUpdateChecker(repository, hasEntryCache, matchers, sourceGraph, targetGraph, refMap, true);

      if (pushMode == PushMode.DETECT_NON_FAST_FORWARD_UPDATES || pushMode == PushMode.REJECT_NON_FAST_FORWARD_UPDATES) {
        monitor.checkCancelled();

        nonFastForwardRefs = updateChecker.getNonFastForwardRefs();

        if (pushMode == PushMode.REJECT_NON_FAST_FORWARD_UPDATES && !nonFastForwardRefs.isEmpty()) {
          throw new NonFastForwardException(nonFastForwardRefs, refMap);
        }
      }

      // Sized by the snapshot's commit count, since every updated node must be one of those
      // commits.
      final Set<CommitNode> updatedNodes = new LinkedHashSet<CommitNode>(sourceGraph.getCommitIds().size());
      final Set<CommitNode> pendingNodes = new LinkedHashSet<CommitNode>();

      collectNodes(updateChecker, sourceGraph, updatedNodes, pendingNodes, monitor);

      final TranslationPlan plan = new TranslationPlan(targetGraph, sourceGraph, refMap, updatedNodes, pendingNodes);
      return new PushResult(plan, nonFastForwardRefs);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      if (updateChecker != null) {
        updateChecker.close();
      }
    }
  }

  /**
   * Builds commits in walk order and passes each id and pushed commit to the consumer, if one is
   * given. The loop stops after depth + 1 commits, so depth 2 processes three, or earlier when the
   * walk ends.
   */
  public void replay(int depth, CommitConsumer consumer) {
    final ReferenceDiff refMap = ReferenceDiff.compare(targetGraph, sourceGraph);

    RefUpdateChecker updateChecker = null;
    try {
      // gives the IOException handler below a statement that may throw it
      if (false) {
        throw (IOException) null;
      }
      updateChecker = new RefUpdateChecker(repository, hasEntryCache, matchers, sourceGraph, targetGraph, refMap, false);

      int n = 0;
      while (true) {
        final CommitGraphBuilder nodeBuilder = updateChecker.nextCommit();
        if (nodeBuilder == null) {
          break;
        }

        final CommitNode2 node = nodeBuilder.build(sourceGraph, matchers);
        if (consumer != null) {
          consumer.accept(node.getCommitId(), node.getPushedCommit());
        }

        if (++n > depth) {
          break;
        }
      }
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      if (updateChecker != null) {
        updateChecker.close();
      }
    }
  }

  /**
   * Each commit from the checker is built against the given snapshot. It is updated when the
   * snapshot lists its id and pending when it is a boundary, and a node can be both. Only
   * untranslated commits are counted, and the count is reported once the checker returns null.
   */
  private void collectNodes(RefUpdateChecker updateChecker, RefSnapshot graph, Set<CommitNode> updatedNodes, Set<CommitNode> pendingNodes, CommitOption monitor) {
    long nodeCount = 0;
    while (true) {
      // Cancellation is checked before each commit, so a long walk can stop between commits.
      monitor.checkCancelled();

      final CommitGraphBuilder nodeBuilder = updateChecker.nextCommit();
      if (nodeBuilder == null) {
        monitor.onEntry(-1L, "", false, CommitDiffMessage.DIFF_MESSAGE, nodeCount);
        return;
      }

      final CommitNode2 node = nodeBuilder.build(graph, matchers);

      if (graph.getCommitIds().contains(node.getCommitId())) {
        updatedNodes.add(node);
      }

      if (nodeBuilder.isBoundary()) {
        pendingNodes.add(node);
      }

      if (!nodeBuilder.hasTranslation()) {
        nodeCount++;
      }
    }
  }

}
