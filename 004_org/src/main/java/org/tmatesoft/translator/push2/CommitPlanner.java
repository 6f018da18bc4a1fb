/*
 * Turns pending ref updates into a stream of CommitTask objects and hands them out one per call to
 * plan. Tasks are buffered in a CommitQueue, and planning starts only when that queue is empty.
 * Pending commit nodes are handled first: they yield ref tasks for already translated parents and
 * heads, followed by one commit chosen by a BranchResolver and a PushCommitSelector. Only when
 * refUpdates reports no pending nodes are plain branch or tag moves taken from its change map. The
 * chosen commit's tree changes are a root change for its primary branch, followed by branch
 * creations at its other ancestors.
 */
package org.tmatesoft.translator.push2;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.OptionalChange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.push.ChangeContext;
import org.tmatesoft.translator.push.CommitHeader;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefChange;
import org.tmatesoft.translator.push.RefIndex;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.branch.BranchResolver;
import org.tmatesoft.translator.branch.MutableTailNode;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.commit.CommitTask;
import org.tmatesoft.translator.commit.CopyMode;
import org.tmatesoft.translator.commit.CopyPair;
import org.tmatesoft.translator.commit.NodePair;
import org.tmatesoft.translator.commit.ReferenceCommand;

public class CommitPlanner {

	/**
	 * Supplies options, author mapping and the commit info cache. It is also passed twice to each
	 * RefChangeBuilder.
	 */
	private final PlanContext context;
	/**
	 * Holds tasks computed in one batch but not yet returned. plan drains it before consulting
	 * refUpdates again, so a batch is handed out whole and in order.
	 */
	private final CommitQueue queue;

	CommitPlanner(PlanContext context) {
		this.context = context;
		queue = new CommitQueue();
	}

	/**
	 * Uses the same three checks as plan, in the same order, so plan returns a task whenever this
	 * returns true.
	 */
	public boolean hasMore(RefUpdates refUpdates) {
		if (!queue.isEmpty())
			return true;
		return refUpdates.hasPendingNodes() || refUpdates.hasChanges();
	}

	public CommitTask plan(RefUpdates refUpdates) {
		if (!queue.isEmpty())
			return queue.poll();
		// Pushed commits take priority. Ref-only updates are planned only when refUpdates reports
		// no pending nodes.
		if (refUpdates.hasPendingNodes()) {
			List<CommitTask> nextCommits = collectNextCommits(refUpdates);
			// An empty batch would make plan return null while hasMore still reports work, so it
			// is treated as an assertion failure.
			Log.assertTrue(!nextCommits.isEmpty(), "Failed to find next git commit to send to svn");
			queue.addAll(nextCommits);
			return queue.poll();
		} else if (refUpdates.hasChanges()) {
			List<CommitTask> branchUpdates = collectRefUpdates(refUpdates);
			Log.assertTrue(!branchUpdates.isEmpty(), "Failed to find git branch or tag modification to send to svn");
			queue.addAll(branchUpdates);
			return queue.poll();
		} else {
			// Reached only when the queue is empty and refUpdates has neither pending nodes nor
			// changes.
			return null;
		}
	}

	/**
	 * Tasks for unpushed refs at translated commits come first so the branches they create exist
	 * before the selected commit is sent; the selected commit is always the last task.
	 */
	private List<CommitTask> collectNextCommits(RefUpdates refUpdates) {
		List<CommitTask> result = new ArrayList<>();

		List<CommitTask> references = collectReferencedCommits(refUpdates);
		result.addAll(references);

		// Wraps each pending node with its commit info and the remote refs at it. The same set is
		// shared by the selector and the branch resolver.
		Set<MutableTailNode> changeSet = collectChangeSet(refUpdates);
		CommitSelector selector = new PushCommitSelector(changeSet);

		BranchResolver branchResolver = new BranchResolver(changeSet, refUpdates, context, selector, getStorage());

		// resolve yields the candidate tail nodes and the selector picks one. The assertion
		// requires that none of its parents still needs sending.
		TailNode sourceNode = selector.select(branchResolver.resolve());

		Log.assertTrue(sourceNode.hasOnlyIgnoredParents());

		CommitTask change = buildCommit(refUpdates, sourceNode);
		result.add(change);

		return result;
	}

	private RepositoryLayout getStorage() {
		return context.getRepository();
	}

	/**
	 * The LinkedHashSet keeps the pending-node iteration order. registerChanges loads these nodes
	 * into the lookup cache before the resolver asks for commit info. Callers get an unmodifiable
	 * view.
	 */
	private Set<MutableTailNode> collectChangeSet(RefUpdates refUpdates) {
		Set<CommitNode> pendingNodes = refUpdates.getPendingNodes();
		Set<MutableTailNode> changeSet = new LinkedHashSet<>(pendingNodes.size());
		for (CommitNode pushedNode : pendingNodes) {
			CommitInfo commitInfo = context.forCommit(pushedNode);
			Set<Ref2> commitRefs = refUpdates.getRemoteIndex().refsAt(pushedNode.getCommitId());
			changeSet.add(new MutableTailNode(pushedNode, commitInfo, commitRefs));
		}
		context.registerChanges(changeSet);
		return Collections.unmodifiableSet(changeSet);
	}

	/**
	 * The header and change context always come from the tail's commit info; only the tree
	 * changes, commitFrom and the svn author depend on the branch case.
	 */
	private CommitTask buildCommit(RefUpdates refUpdates, TailNode source) {
		CommitInfo info = source.getGraph();
		String comment = info.getMessage();
		Date when = info.getCommitDate();
		PersonIdent whodid = info.getAuthor();
		PersonIdent whocommited = info.getCommitter();
		CommitId sourceCommitId = source.getCommitId();

		List<ReferenceCommand> treeChanges;
		CommitId commitFrom;
		String author;

		// Without a primary branch the task carries no tree changes and no author, and commitFrom
		// points at the source commit itself. Otherwise tree changes are built and commitFrom
		// stays null.
		if (source.hasNoPrimaryBranch()) {
			treeChanges = Collections.emptyList();
			commitFrom = source.getCommitId();
			author = null;
		} else {
			treeChanges = buildTreeChanges(refUpdates, source);
			commitFrom = null;
			String who;
			PersonIdent authorIdent;
			// sendAll prefers the committer and falls back to the author; otherwise the order is
			// reversed. Example: with sendAll true and a null committer, the author's ident is
			// mapped and logged as "author".
			if (context.isSendAll()) {
				if (info.getCommitter() != null) {
					who = "committer";
					authorIdent = info.getCommitter();
				} else {
					who = "author";
					authorIdent = info.getAuthor();
				}
			} else {
				if (info.getAuthor() != null) {
					who = "author";
					authorIdent = info.getAuthor();
				} else {
					who = "committer";
					authorIdent = info.getCommitter();
				}
			}
			// When both identities are null the svn author stays null. The log line records which
			// identity produced the short name.
			author = authorIdent == null ? null : context.mapAuthorName(authorIdent);
			Log2.getInstance().log("Short name for %s %s => '%s'", who, describePerson(authorIdent), author);
		}

		return new CommitTask(
		        new CommitHeader(comment, author, when),
				new ChangeContext(whodid, whocommited, comment, sourceCommitId),
		        treeChanges,
		        commitFrom
		);
	}

	@NotNull
	private static String describePerson(@Nullable PersonIdent ident) {
		// Returns the literal text "null" so the log line can still be built without an identity.
		if (ident == null) return "null";
		return ident.getName() + " <" + ident.getEmailAddress() + ">";
	}

	/**
	 * Gathers translated commits that are parents of pending nodes or ref heads, keyed by id so
	 * a commit reached both ways is handled once.
	 */
	private List<CommitTask> collectReferencedCommits(RefUpdates refUpdates) {
		// Keyed by CommitId, so the resulting tasks follow hash order rather than push order.
		Map<CommitId,CommitNode> required = new HashMap<>();

		// translated parents of pending nodes that are not skipped
		for (CommitNode pushedNode : refUpdates.getPendingNodes()) {
			for (CommitNode parent : pushedNode.getParents()) {
				// Only nodes that are translated and not skipped qualify; the same test is applied
				// to heads below.
				if (!parent.isSkipped() && parent.isTranslated()) {
					required.put(parent.getCommitId(), parent);
				}
			}
		}
		// translated head nodes that are not skipped
		for (CommitNode head : refUpdates.getHeadNodes()) {
			if (!head.isSkipped() && head.isTranslated()) {
				required.put(head.getCommitId(), head);
			}
		}

		if (required.isEmpty()) {
			return Collections.emptyList();
		}

		RefChangeBuilder reference = new RefChangeBuilder(refUpdates, context, context);
		List<CommitTask> plannedChanges = new ArrayList<>();
		for (CommitNode referencedNode : required.values()) {
			Set<Ref2> remoteRefs = refUpdates.getRemoteIndex().refsAt(referencedNode.getCommitId());
			Set<Ref2> localRefs = refUpdates.getLocalIndex().refsAt(referencedNode.getCommitId());

			for (Ref2 remoteRef : remoteRefs) {
				// A ref listed at this commit in both indices needs no task. Only refs that the
				// remote index has here and the local index lacks are built, and a null result
				// from buildChange is dropped.
				if (localRefs.contains(remoteRef)) continue;

				CommitTask commitTask = reference.buildChange(remoteRef, referencedNode);
				if (commitTask != null) {
					plannedChanges.add(commitTask);
				}
			}
		}
		return plannedChanges;
	}

	/**
	 * The root change is always the first command, followed by any branch creations from
	 * collectChanges.
	 */
	private List<ReferenceCommand> buildTreeChanges(RefUpdates refUpdates, TailNode tail) {
		ReferenceCommand rootChange = buildRootChange(refUpdates, tail);
		List<ReferenceCommand> additionalChanges = collectChanges(refUpdates, tail, rootChange);

		List<ReferenceCommand> allChanges = new ArrayList<>(additionalChanges.size() + 1);

		allChanges.add(rootChange);
		allChanges.addAll(additionalChanges);

		return allChanges;
	}

	/**
	 * Builds the change of the tail's primary branch: an update when the local index
	 * already has the branch at the natural ancestor, otherwise a replacement or a creation
	 * merged with an existing change of the same branch
	 */
	@NotNull
	private ReferenceCommand buildRootChange(@NotNull RefUpdates refUpdates, @NotNull TailNode tail) {
		CommitId oldTip = tail.getCommitId();
		Ref2 branch = tail.getPrimaryBranch();
		CommitNode naturalAncestor = tail.getNaturalAncestor();

		// A tail without a primary branch cannot get tree changes, so planning fails here.
		if (branch == null) {
			throw new GitKitException2("Failed to detect tree changes for skipped commit " + oldTip);
		}

		RefIndex localIndex = refUpdates.getLocalIndex();

		final ReferenceCommand rootChange;
		if (naturalAncestor != null) {
			CommitId newTip = naturalAncestor.getCommitId();
			// The ancestor must not be skipped here; a skipped ancestor has no tree to diff
			// against and planning fails.
			if (naturalAncestor.isSkipped()) {
				throw new GitKitException2("Failed to detect tree changes for commit "
						+ oldTip + ": its parent " + newTip + " is skipped");
			}
			// The old binding comes from the ancestor's pushed ref. The assertion requires every
			// usable natural ancestor to carry one.
			BranchBinding oldValue = Log.assertNotNull(naturalAncestor.getPushedRef()).getRef();

			if (localIndex.refsAt(newTip).contains(branch)) {
				// The copy pair and node pair both run from the ancestor (newTip) to the tail
				// (oldTip), so the tree update diffs the tail against its ancestor.
				rootChange = makeChange(branch, oldTip, newTip, selectSnapshot(tail));
			} else {
				rootChange = mergeChange(refUpdates, branch,
						makeReplacementChange(branch, oldTip, naturalAncestor, newTip, oldValue, selectSnapshot(tail)));
			}
		} else {
			rootChange = mergeChange(refUpdates, branch,
					makeCreationChange(branch, oldTip, selectSnapshot(tail)));
		}
		return rootChange;
	}

	@NotNull
	private ReferenceCommand mergeChange(@NotNull RefUpdates refUpdates, @NotNull Ref2 branch, @NotNull ReferenceCommand rootChange) {
		// merges with the change of the same branch found in the local index, if any
		ReferenceCommand currentChange = findChangeOnCommit(refUpdates, branch);

		// The merged result is asserted non-null, so merge must accept both commands.
		return currentChange == null ? rootChange : Log.assertNotNull(currentChange.merge(rootChange));
	}

	@Nullable
	private ReferenceCommand findChangeOnCommit(@NotNull RefUpdates refUpdates, @NotNull Ref2 branch) {
		// Scans the local index commits in its own iteration order and stops at the first commit
		// holding the branch. Returns null when the branch is not found at any commit.
		ReferenceCommand currentChange = null;
		RefIndex index = refUpdates.getLocalIndex();
		for (CommitId c : index.getCommits()) {
			if (index.refsAt(c).contains(branch)) {
				currentChange = makeChangeAt(branch, c, refUpdates);
				break;
			}
		}
		return currentChange;
	}

	private ReferenceCommand makeChange(Ref2 branch, CommitId commitFrom, CommitId commitTo, @Nullable OptionalChange wcSnapshot) {
		return ReferenceCommand.createWithTreeUpdate(
				CopyPair.between(commitTo, commitFrom),
				branch,
				new NodePair(commitTo, commitFrom),
				wcSnapshot
		);
	}

	/**
	 * The ref half records the old binding and the revision of the ancestor's pushed ref. It is
	 * merged with a tree update that diffs the ancestor against the tail.
	 */
	private ReferenceCommand makeReplacementChange(Ref2 branch, CommitId oldTip, CommitNode naturalAncestor, CommitId newTip, BranchBinding oldValue, @Nullable OptionalChange wcSnapshot) {
		return ReferenceCommand
				.createWithRef(CopyPair.ofTarget(oldTip), branch,
						oldValue, naturalAncestor.getPushedRef().getRevision())
				.merge(ReferenceCommand.createWithTreeUpdate(
						CopyPair.between(oldTip, oldTip),
						branch,
						new NodePair(newTip, oldTip),
						wcSnapshot
				));
	}

	/**
	 * Has no old binding and uses -1 as the revision. The node pair has only a target side because
	 * there is no ancestor to diff against.
	 */
	private ReferenceCommand makeCreationChange(Ref2 branch, CommitId oldTip, @Nullable OptionalChange wcSnapshot) {
		return ReferenceCommand
				.createWithRef(CopyPair.ofTarget(oldTip), branch,
						null, -1/*invalid*/)
				.merge(ReferenceCommand.createWithTreeUpdate(
						CopyPair.between(oldTip, oldTip),
						branch,
						NodePair.ofTo(oldTip),
						wcSnapshot
				));
	}

	/**
	 * Copies the branch from mergeParent, with the copy mode decided by getCreateMode.
	 */
	private ReferenceCommand makeHistoryChange(Ref2 branch, CommitNode mergeParent, RefUpdates refUpdates) {
		CopyMode mode = getCreateMode(mergeParent, refUpdates);
		return ReferenceCommand.create(CopyPair.ofSourceWithMode(mergeParent.getCommitId(), mode), branch);
	}

	private ReferenceCommand makeChangeAt(Ref2 branch, CommitId commit, RefUpdates refUpdates) {
		return ReferenceCommand.create(CopyPair.ofSourceWithMode(commit, getCreateModeForCommit(commit, refUpdates)), branch);
	}

	/**
	 * A node at depth above 0 always gives NOT_CREATE. At depth 0 the remote refs decide. Example:
	 * a depth-0 commit with no remote refs gives CREATE.
	 */
	private CopyMode getCreateMode(CommitNode mergeParent, RefUpdates refUpdates) {
		if (mergeParent.getDepth() > 0) {
			return CopyMode.NOT_CREATE;
		}

		return getCreateModeForCommit(mergeParent.getCommitId(), refUpdates);
	}

	private CopyMode getCreateModeForCommit(CommitId commitId, RefUpdates refUpdates) {
		Set<Ref2> remoteRefs = refUpdates.getRemoteIndex().refsAt(commitId);
		// Any remote ref at the commit means NOT_CREATE.
		if (remoteRefs.size() > 0) {
			return CopyMode.NOT_CREATE;
		}
		return CopyMode.CREATE;
	}

	@Nullable
	private OptionalChange selectSnapshot(@NotNull TailNode branchRoot) {
		PlanOptions options = context.getOptions();
		return options.resolveMerge(branchRoot);
	}

	@NotNull
	private List<ReferenceCommand> collectChanges(@NotNull RefUpdates refUpdates, @NotNull TailNode tail, ReferenceCommand rootChange) {
		// Other ancestors are handled first, then the natural ancestor. The helpers append to the
		// same list and return it.
		List<CommitNode> otherAncestors = tail.getOtherAncestors();

		List<ReferenceCommand> changes = new ArrayList<>();

		for (CommitNode otherAncestor : otherAncestors) {
			// Ancestors with other untranslated children are left out, since those children keep them
			// in use.
			if (!hasOtherParent(otherAncestor, tail)) {
				changes = addCreatedChanges(changes, refUpdates, otherAncestor, rootChange);
			}
		}

		CommitNode naturalAncestor = tail.getNaturalAncestor();
		// The natural ancestor passes the same child filter as the other ancestors.
		if (naturalAncestor != null && !hasOtherParent(naturalAncestor, tail)) {
			changes = addReplacedChanges(changes, refUpdates, naturalAncestor, rootChange);
		}
		return changes;
	}

	/**
	 * Returns true when a child other than the tail is untranslated, and false for a null
	 * ancestor. Example: for an ancestor whose children are the tail and an untranslated commit X,
	 * it returns true and the ancestor is left out.
	 */
	private boolean hasOtherParent(CommitNode otherAncestor, TailNode tail) {
		if (otherAncestor == null) return false;
		for (CommitNode child : otherAncestor.getChildren()) {
			if (child.getCommitId().equals(tail.getCommitId())) continue;
			if (!child.isTranslated()) return true;
		}
		return false;
	}

	/**
	 * create branch/tag copied from otherAncestor
	 * @param changes list where changes must be added
	 * @param otherAncestor base of new branch/tag
	 */
	@NotNull
	private List<ReferenceCommand> addCreatedChanges(@NotNull List<ReferenceCommand> changes, @NotNull RefUpdates refUpdates, @NotNull CommitNode otherAncestor, ReferenceCommand rootChange) {
		RefIndex local = refUpdates.getLocalIndex();
		RefIndex remote = refUpdates.getRemoteIndex();

		Set<Ref2> provided = local.refsAt(otherAncestor.getCommitId());
		Set<Ref2> existing = remote.refsAt(otherAncestor.getCommitId());
		for (Ref2 branch : provided) {
			if (existing.contains(branch)) continue;
			// When the root change already replaces this branch, a separate creation would
			// duplicate it.
			if (rootChange.getBranchModification().getKind() == ChangeType.REPLACEMENT && rootChange.getBranch().equals(branch)) continue;
			// skip refs that the remote index already knows at any commit
			if (!isUnreferenced(refUpdates, branch)) continue;
			// build Create Branch command
			changes.add(makeHistoryChange(branch, otherAncestor, refUpdates));
		}
		return changes;
	}

	private List<ReferenceCommand> addReplacedChanges(List<ReferenceCommand> changes, RefUpdates refUpdates, CommitNode naturalAncestor, ReferenceCommand rootChange) {
		// Only a creation or replacement root change adds sibling branches here; any other kind
		// leaves the list unchanged.
		if (rootChange.getBranchModification().getKind() != ChangeType.CREATION
				&& rootChange.getBranchModification().getKind() != ChangeType.REPLACEMENT)
		{
			return changes;
		}

		for (CommitNode child : naturalAncestor.getChildren()) {
		}

		RefIndex local = refUpdates.getLocalIndex();
		RefIndex remote = refUpdates.getRemoteIndex();

		Set<Ref2> provided = local.refsAt(naturalAncestor.getCommitId());
		Set<Ref2> existing = remote.refsAt(naturalAncestor.getCommitId());
		for (Ref2 branch : provided) {
			// The root change's own branch is excluded whatever its kind.
			if (rootChange.getBranch().equals(branch)) continue;
			if (existing.contains(branch)) continue;
			// skip refs that the remote index already knows at any commit
			if (!isUnreferenced(refUpdates,branch)) continue;

			changes.add(makeHistoryChange(branch, naturalAncestor, refUpdates));
		}
		return changes;
	}

	/**
	 * Scans every commit in the remote index and returns true only when the branch appears at none
	 * of them. The cost grows with the number of commits times the refs at each.
	 */
	private boolean isUnreferenced(@NotNull RefUpdates refUpdates, @NotNull Ref2 branch) {
		RefIndex remote = refUpdates.getRemoteIndex();
		for (CommitId c : remote.getCommits()) {
			for (Ref2 r : remote.refsAt(c)) {
				if (r.equals(branch)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Builds one task per change-map entry from its before and after values, in the map's entry
	 * order.
	 */
	private List<CommitTask> collectRefUpdates(@NotNull RefUpdates refUpdates) {
		List<CommitTask> result = new ArrayList<>(refUpdates.getChangeMap().size());
		RefChangeBuilder builder = new RefChangeBuilder(refUpdates, context, context);
		for (Map.Entry<Ref2, RefChange> pair : refUpdates.getChangeMap().entrySet()) {
			Ref2 ref = pair.getKey();
			RefChange change = pair.getValue();
			result.add(builder.buildChangeBetween(ref, change.getBefore(), change.getAfter()));
		}
		return result;
	}
}
