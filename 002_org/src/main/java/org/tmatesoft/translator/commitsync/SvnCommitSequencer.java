/*
 * Turns a TranslationPlan into a sequence of CommitTask objects, one per nextCommit call. Tasks
 * are planned in batches into a CommitQueue, and the queue is drained before another batch is
 * planned. While the plan has pending nodes, a batch holds reference changes for already
 * translated commits, followed by one commit for a tail chosen from the pending nodes. When no
 * nodes are pending, a batch holds one change per plan mapping. The PushSession supplies commit
 * metadata, author short names, path resolution and merge info deltas.
 */
package org.tmatesoft.translator.commitsync;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.MergeInfoDelta;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.BranchBinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.CommitStamp;
import org.tmatesoft.translator.graph.PushedCommit;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefSnapshot;
import org.tmatesoft.translator.graph.ReferenceModification;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.command2.CommitTask;
import org.tmatesoft.translator.command2.CreationType;
import org.tmatesoft.translator.command2.ReferenceCommand;
import org.tmatesoft.translator.command2.TreeModification;
import org.tmatesoft.translator.tailsearch.MutableTailNode;
import org.tmatesoft.translator.tailsearch.TailNode;
import org.tmatesoft.translator.tailsearch.TailNodeSelector;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class SvnCommitSequencer {
  private final PushSession sourceContext;
  /**
   * Holds tasks planned but not yet returned; it lives as long as the sequencer and is shared
   * across nextCommit calls.
   */
  private final CommitQueue queue;

  SvnCommitSequencer(PushSession context) {
    sourceContext = context;
    queue = new CommitQueue();
  }

  /**
   * Mirrors the three non-null branches of nextCommit, so a false result means nextCommit would
   * return null.
   */
  public boolean needsPlanning(TranslationPlan plan) {
    if (!queue.isEmpty()) {
      return true;
    }
    return plan.hasPendingNodes() || plan.hasMappings();
  }

  /**
   * Priority order: queued tasks, then pending nodes, then ref mappings. Log.check stops on an
   * empty batch, so the dequeue after enqueueAll always has a task to return.
   */
  public CommitTask nextCommit(TranslationPlan plan) {
    if (!queue.isEmpty()) {
      return queue.dequeue();
    } else if (plan.hasPendingNodes()) {
      List list = planCommitChain(plan);
      com.miratra.svngitkit.core.internal.Log.check(!list.isEmpty(), "Failed to find next git commit to send to svn");
      queue.enqueueAll(list);
      return queue.dequeue();
    } else if (plan.hasMappings()) {
      List list = planRefUpdates(plan);
      com.miratra.svngitkit.core.internal.Log.check(!list.isEmpty(), "Failed to find git branch or tag modification to send to svn");
      queue.enqueueAll(list);
      return queue.dequeue();
    } else {
      return null;
    }
  }

  /**
   * Branch creations for already translated parents go before the commit that needs them.
   */
  private List planCommitChain(TranslationPlan plan) {
    List list = new ArrayList();
    list.addAll(collectRevisionCommits(plan));
    // collectChanges also registers the pending tail nodes with the session before the selector
    // runs.
    Set set = collectChanges(plan);

    BranchMatcher matcher = new TargetCommitSelector(set);
    // The same matcher is handed to the selector and then picks the tail from what the selector
    // resolved.
    TailNode tail = matcher.findMatch(new TailNodeSelector(set, plan, sourceContext, matcher, getSvnSession()).resolve());
    com.miratra.svngitkit.core.internal.Log.check(tail.allResolved());
    // The commit is appended after the reference changes, so the branches it depends on are
    // dequeued first.
    list.add(buildCommit(plan, tail));
    return list;
  }

  private RepositoryLayout getSvnSession() {
    return sourceContext.getPathResolver();
  }

  private Set collectChanges(TranslationPlan plan) {
    // The LinkedHashSet keeps the plan's pending-node order. Each node is wrapped with its
    // metadata and the target refs at its commit.
    Set set = new LinkedHashSet(plan.getPendingNodes().size());
    for (CommitNode node : (Set<CommitNode>) plan.getPendingNodes()) {
      CommitMetadata metadata = sourceContext.lookupByNode(node);
      Set targetRefs = plan.getTargetGraph().getRefsAt(node.getCommitId());
      set.add(new MutableTailNode(node, metadata, targetRefs));
    }
    sourceContext.registerCommits(set);
    return Collections.unmodifiableSet(set);
  }

  private CommitTask buildCommit(TranslationPlan plan, TailNode tail) {
    CommitMetadata metadata = tail.getRepo();
    String message = metadata.getMessage();
    Date date = metadata.getDate();

    PersonIdent author = metadata.getAuthor();
    PersonIdent committer = metadata.getCommitter();

    CommitId commitId = tail.getRevision();

    List list;
    CommitId baseId;
    String shortName;

    // A detached tail gets no reference commands and uses its own revision as base, with no short
    // name. Any other tail gets the commands from expandCommits. Its short name is mapped from
    // getAuthorOrCommitter, and null when that identity is null.
    if (tail.isDetached()) {
      list = Collections.emptyList();
      baseId = tail.getRevision();
      shortName = null;
    } else {
      list = expandCommits(plan, tail);
      baseId = null;
      PersonIdent identity = metadata.getAuthorOrCommitter();
      shortName = identity == null ? null : sourceContext.mapAuthorName(identity);
      Log.getInstance().debug("Fetched short name: %s => '%s'", formatIdent(identity), shortName);
    }

    return new CommitTask(new CommitStamp(message, shortName, date),
        new CommitInfo(author, committer, message, commitId),
        list,
        baseId);
  }

  /**
   * Formats an identity as "name <email>" for the debug log, or "null" when absent.
   */
  private static String formatIdent(PersonIdent ident) {
    if (ident == null) {
      return "null";
    }
    return ident.getName() + " <" + ident.getEmailAddress() + ">";
  }

  /**
   * Keyed by commit id so a translated commit found both as a parent and as an updated node is
   * handled once.
   */
  private List collectRevisionCommits(TranslationPlan plan) {
    // Collects translated, non-pending parents of pending nodes and translated, non-pending
    // updated nodes. For each one, a change is built for every target ref at that commit that the
    // source graph lacks there. Example: target refs {A, B} and source refs {A} give one change,
    // for B. HashMap iteration leaves the order between commits unspecified.
    Map map = new HashMap();
    for (CommitNode node : (Set<CommitNode>) plan.getPendingNodes()) {
      for (CommitNode parent : (List<CommitNode>) node.getParents()) {
        if (!parent.isPending() && parent.isTranslated()) {
          map.put(parent.getCommitId(), parent);
        }
      }
    }

    for (CommitNode node : (Set<CommitNode>) plan.getUpdatedNodes()) {
      if (!node.isPending() && node.isTranslated()) {
        map.put(node.getCommitId(), node);
      }
    }

    // Returning early skips creating the builder when nothing qualifies.
    if (map.isEmpty()) {
      return Collections.emptyList();
    }

    ReferenceChangeBuilder builder = new ReferenceChangeBuilder(plan, sourceContext, sourceContext);

    List list = new ArrayList();

    for (CommitNode node : (Collection<CommitNode>) map.values()) {
      Set targetRefs = plan.getTargetGraph().getRefsAt(node.getCommitId());
      Set sourceRefs = plan.getSourceGraph().getRefsAt(node.getCommitId());

      for (RefKey refKey : (Set<RefKey>) targetRefs) {
        if (!sourceRefs.contains(refKey)) {
          CommitTask command = builder.createReferenceChange(refKey, node);
          // The builder may return null for a ref; such refs produce no task.
          if (command != null) {
            list.add(command);
          }
        }
      }
    }

    return list;
  }

  private List expandCommits(TranslationPlan plan, TailNode tail) {
    // The head change comes first in the result, followed by branch commands for the other links
    // and the natural ancestor.
    ReferenceCommand headChange = planTreeChange(plan, tail);
    List changes = collectTreeChanges(plan, tail, headChange);

    List result = new ArrayList(changes.size() + 1);
    result.add(headChange);
    result.addAll(changes);
    return result;
  }

  private ReferenceCommand planTreeChange(TranslationPlan plan, TailNode tail) {
    CommitId commitId = tail.getRevision();
    // A tail without a primary branch cannot have its tree change placed, so planning fails.
    RefKey branch = tail.getPrimaryBranch();
    CommitNode parent = tail.getNaturalAncestor();

    if (branch == null) {
      throw new GitKitException2("Failed to detect tree changes for skipped commit " + commitId);
    }

    RefSnapshot sourceSnapshot = plan.getSourceGraph();

    // With a parent, the plan is a plain commit change if the source graph already has the branch
    // at the parent. Otherwise the branch is re-created from the parent's svn branch and then
    // changed. With no parent, the branch is created with a tree from
    // TreeModification.forDeletion.
    if (parent != null) {
      CommitId parentId = parent.getCommitId();

      // A pending parent has no pushed revision to diff or copy from, so planning fails.
      if (parent.isPending()) {
        throw new GitKitException2("Failed to detect tree changes for commit " + commitId + ": its parent " + parentId + " is skipped");
      }

      BranchBinding ref = ((PushedCommit) com.miratra.svngitkit.core.internal.Log.notNull(parent.getPushedCommit())).getRef();

      if (sourceSnapshot.getRefsAt(parentId).contains(branch)) {
        return createCommitChange(branch, commitId, parentId, toSendPlan(tail));
      } else {
        return mergeWithExisting(plan, branch, createReplacementChange(branch, commitId, parent, parentId, ref, toSendPlan(tail)));
      }
    } else {
      return mergeWithExisting(plan, branch, createDeletionChange(branch, commitId, toSendPlan(tail)));
    }
  }

  /**
   * If the source graph already places the branch at some commit, a branch-only command for that
   * commit is built, and the new change is merged into it. Log.notNull requires the merge to
   * produce a command.
   */
  private ReferenceCommand mergeWithExisting(TranslationPlan plan, RefKey branch, ReferenceCommand change) {
    ReferenceCommand existing = findExistingChange(plan, branch);
    if (existing == null) {
      return change;
    }

    return (ReferenceCommand) com.miratra.svngitkit.core.internal.Log.notNull(existing.merge(change));
  }

  private ReferenceCommand findExistingChange(TranslationPlan plan, RefKey branch) {
    RefSnapshot sourceSnapshot = plan.getSourceGraph();
    // Returns a command for the first commit, in the snapshot's iteration order, that carries the
    // branch.
    for (CommitId commitId : (Set<CommitId>) sourceSnapshot.getCommitIds()) {
      if (sourceSnapshot.getRefsAt(commitId).contains(branch)) {
        return createPathChange(branch, commitId, plan);
      }
    }
    return null;
  }

  /**
   * The ref moves from prevCommit to newCommit, with the tree diff between them and the merge info
   * delta.
   */
  private ReferenceCommand createCommitChange(RefKey branchKey, CommitId newCommit, CommitId prevCommit, MergeInfoDelta sendPlan) {
    org.tmatesoft.translator.command2.ReferenceModification refChange = org.tmatesoft.translator.command2.ReferenceModification.of(prevCommit, newCommit);
    TreeModification treeChange = new TreeModification(prevCommit, newCommit);
    return ReferenceCommand.createWithTree(refChange, branchKey, treeChange, sendPlan);
  }

  /**
   * Two merged parts: a creation copying from the parent's svn branch at its pushed revision, then
   * a ref change from newCommit to newCommit. The second part carries the tree diff from the
   * parent and the merge info delta.
   */
  private ReferenceCommand createReplacementChange(
      RefKey branchKey,
      CommitId newCommit,
      CommitNode parent,
      CommitId prevCommit,
      BranchBinding gitSourceBranch,
      MergeInfoDelta send) {
    org.tmatesoft.translator.command2.ReferenceModification refChange1 = org.tmatesoft.translator.command2.ReferenceModification.ofCreation(newCommit);
    TreeModification treeChange = new TreeModification(prevCommit, newCommit);

    org.tmatesoft.translator.command2.ReferenceModification refChange2 = org.tmatesoft.translator.command2.ReferenceModification.of(newCommit, newCommit);

    return ReferenceCommand.create(refChange1, branchKey, gitSourceBranch, parent.getPushedCommit().getRevision())
        .merge(ReferenceCommand.createWithTree(refChange2, branchKey, treeChange, send));
  }

  private ReferenceCommand createDeletionChange(RefKey branchKey, CommitId commitId, MergeInfoDelta v) {
    org.tmatesoft.translator.command2.ReferenceModification refChange1 = org.tmatesoft.translator.command2.ReferenceModification.ofCreation(commitId);
    TreeModification treeChange = TreeModification.forDeletion(commitId);

    org.tmatesoft.translator.command2.ReferenceModification refChange2 = org.tmatesoft.translator.command2.ReferenceModification.of(commitId, commitId);

    // No copy source is given, as null with revision -1, so the creation part does not copy from
    // an existing branch.
    return ReferenceCommand.create(refChange1, branchKey, null, -1)
        .merge(ReferenceCommand.createWithTree(refChange2, branchKey, treeChange, v));
  }

  /**
   * A branch-only command at commitId. Its creation type is CREATE only when the target graph has
   * no refs at that commit.
   */
  private ReferenceCommand createPathChange(RefKey branchKey, CommitId commitId, TranslationPlan plan) {
    CreationType mode = determineCreateModeFor(commitId, plan);
    org.tmatesoft.translator.command2.ReferenceModification refChange = org.tmatesoft.translator.command2.ReferenceModification.withType(commitId, mode);

    return ReferenceCommand.createBranchOnly(refChange, branchKey);
  }

  private ReferenceCommand createBranchChange(RefKey branchKey, CommitNode parent, TranslationPlan plan) {
    CreationType mode = determineCreateMode(parent, plan);
    org.tmatesoft.translator.command2.ReferenceModification refChange = org.tmatesoft.translator.command2.ReferenceModification.withType(parent.getCommitId(), mode);

    return ReferenceCommand.createBranchOnly(refChange, branchKey);
  }

  /**
   * Example: a parent at depth 0 whose commit carries one target ref gets NOT_CREATE; with zero
   * target refs it gets CREATE.
   */
  private CreationType determineCreateMode(CommitNode parent, TranslationPlan plan) {
    // Parents with depth above zero never get their branch created here.
    if (parent.getDepth() > 0) {
      return CreationType.NOT_CREATE;
    }
    return determineCreateModeFor(parent.getCommitId(), plan);
  }

  private CreationType determineCreateModeFor(CommitId commitId, TranslationPlan plan) {
    if (plan.getTargetGraph().getRefsAt(commitId).size() > 0) {
      return CreationType.NOT_CREATE;
    }
    return CreationType.CREATE;
  }

  /**
   * Null for tails that are not merges or whose merge info is unchanged.
   */
  private MergeInfoDelta toSendPlan(TailNode tail) {
    return sourceContext.getPushRoot().computeMergeDelta(tail);
  }

  private List collectTreeChanges(TranslationPlan plan, TailNode tail, ReferenceCommand headChange) {
    List others = tail.getOtherLinks();

    List changes = new ArrayList();
    for (CommitNode node : (List<CommitNode>) others) {
      // Links with a foreign child are skipped. The natural ancestor is handled after the other
      // links and only adds to the same list.
      if (!hasForeignChild(node, tail)) {
        changes = collectAddedPaths(changes, plan, node, headChange);
      }
    }

    CommitNode parent = tail.getNaturalAncestor();
    if (parent != null && !hasForeignChild(parent, tail)) {
      changes = collectReplacedPaths(changes, plan, parent, headChange);
    }

    return changes;
  }

  /**
   * Checks whether a node has any child which is not currently included in the tail-node
   */
  private boolean hasForeignChild(CommitNode node, TailNode tail) {
    if (node == null) {
      return false;
    }
    // Any entry of getAncestors that is not the tail's own commit and is not translated makes the
    // node count as having a foreign child.
    Set ancestors = node.getAncestors();
    for (CommitNode ancestor : (Set<CommitNode>) ancestors) {
      if (!ancestor.getCommitId().equals(tail.getRevision()) && !ancestor.isTranslated()) {
        return true;
      }
    }
    return false;
  }

  private List collectAddedPaths(List changes, TranslationPlan plan, CommitNode node, ReferenceCommand headChange) {
    RefSnapshot sourceSnapshot = plan.getSourceGraph();
    RefSnapshot targetSnapshot = plan.getTargetGraph();

    Set sourceRefKeys = sourceSnapshot.getRefsAt(node.getCommitId());
    Set targetRefKeys = targetSnapshot.getRefsAt(node.getCommitId());

    // Only refs present at this commit in the source graph but absent there in the target graph
    // are considered.
    for (RefKey refKey : (Set<RefKey>) sourceRefKeys) {
      if (!targetRefKeys.contains(refKey)) {
        // A replacement head already re-creates its own branch, so that branch is not added again.
        if (headChange.getBranchModification().getKind() == ChangeKind.REPLACEMENT && headChange.getBranch().equals(refKey)) {
          continue;
        }
        // A ref found anywhere in the target graph is skipped, so only refs the target lacks
        // entirely get a branch command.
        if (isUnreferenced(plan, refKey)) {
          changes.add(createBranchChange(refKey, node, plan));
        }
      }
    }

    return changes;
  }

  private List collectReplacedPaths(List changes, TranslationPlan plan, CommitNode node, ReferenceCommand headChange) {
    // Only creation or replacement heads lead to branch commands for the natural ancestor. For any
    // other kind, the list is returned unchanged.
    if (headChange.getBranchModification().getKind() != ChangeKind.CREATION &&
        headChange.getBranchModification().getKind() != ChangeKind.REPLACEMENT) {
      return changes;
    }

    Set ancestors = node.getAncestors();
    for (CommitNode ancestor : (Set<CommitNode>) ancestors) {

    }

    RefSnapshot sourceSnapshot = plan.getSourceGraph();
    RefSnapshot targetSnapshot = plan.getTargetGraph();

    Set sourceRefKeys = sourceSnapshot.getRefsAt(node.getCommitId());
    Set targetRefKeys = targetSnapshot.getRefsAt(node.getCommitId());

    for (RefKey refKey : (Set<RefKey>) sourceRefKeys) {
      // The head's branch and refs the target already has at this commit are both skipped.
      if (headChange.getBranch().equals(refKey) || targetRefKeys.contains(refKey)) {
        continue;
      }

      if (isUnreferenced(plan, refKey)) {
        changes.add(createBranchChange(refKey, node, plan));
      }
    }

    return changes;
  }

  private boolean isUnreferenced(TranslationPlan plan, RefKey refKey) {
    RefSnapshot targetSnapshot = plan.getTargetGraph();

    // Scans every ref of every commit in the target graph. It returns true only when no commit
    // carries refKey, so cost grows with the total ref count.
    for (CommitId commitId : (Set<CommitId>) targetSnapshot.getCommitIds()) {
      Set refs = targetSnapshot.getRefsAt(commitId);

      for (RefKey next : (Set<RefKey>) refs) {
        if (next.equals(refKey)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Builds one change per mapping entry from its old and new commits, so the list size equals the
   * mapping count.
   */
  private List planRefUpdates(TranslationPlan plan) {
    List list = new ArrayList(plan.getMappings().size());
    ReferenceChangeBuilder builder = new ReferenceChangeBuilder(plan, sourceContext, sourceContext);

    Set mappings = plan.getMappings().entrySet();
    for (Map.Entry entry : (Set<Map.Entry>) mappings) {
      RefKey oldKey = (RefKey) entry.getKey();
      ReferenceModification modification = (ReferenceModification) entry.getValue();
      list.add(builder.createChange(oldKey, modification.getOldCommit(), modification.getNewCommit()));
    }

    return list;
  }
}
