/*
 * Replays the commits queued in a StateTracker onto rewritten parents. It creates a new commit for
 * each commit that has a parent with a new id, records the old-to-new mapping, and finally points
 * HEAD at the ref the tracker holds. perform either resumes an interrupted merge through
 * replayCommit, which builds the commit from the index, or captures HEAD, backs up HEAD's reflog
 * and pins commits before looping in replayPending. New and pending commits get artificial HEAD
 * reflog entries so gc keeps them during the rewrite, and the backed-up reflog is restored at the
 * end. dryRun skips merging, checkout and reflog writes but still inserts commits; with keepHead
 * off, tracker state is flushed after each step.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.Resources;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.MergeCommitWriter;
import com.miratra.svngitkit.core.internal.RefTarget;
import com.miratra.svngitkit.core.internal.ReflogEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

public class RebaseOperation extends AbstractSvnOperation {

	/**
	 * The plan and its progress: the pending stack, done marks, rewritten ids, current ref and
	 * merging flag. Every replay step reads or updates it.
	 */
	private final StateTracker refStore;
	/**
	 * Used to prepare the repository, check out the final ref and merge trees.
	 */
	private final Merger reflogWriter;
	private boolean dryRun;
	private boolean keepHead;
	private boolean skipWalk;
	/**
	 * Result of backupReflog, handed to restoreReflog so the restore matches what was backed up.
	 */
	private boolean backupExists;
	private TreeWalkListener listener;

	/**
	 * With skipWalk set, perform goes straight to finishWithoutRebase and replays nothing.
	 */
	public RebaseOperation(GitContext repo, boolean skipWalk, Merger reflogWriter) {
		super(repo);

		this.reflogWriter = reflogWriter;
		this.refStore = new SkipAwareFileState(repo);
		this.skipWalk = skipWalk;
		this.listener = TreeWalkListener.NONE;
	}

	public RebaseOperation(GitContext repo, CommitId fromTransplantHead, CommitId ontoTransplantRoot,
			Merger reflogWriter) {
		this(repo, fromTransplantHead, ontoTransplantRoot, false, reflogWriter);
	}

	/**
	 * With isReplace, a copy of fromTransplantHead reparented onto ontoTransplantRoot is inserted
	 * and becomes the start id. Otherwise the start id is ontoTransplantRoot itself.
	 */
	public RebaseOperation(GitContext repo, CommitId fromTransplantHead, CommitId ontoTransplantRoot,
			boolean isReplace, Merger reflogWriter) {
		super(repo);

		this.reflogWriter = reflogWriter;

		CommitId startData = ontoTransplantRoot;
		if (isReplace) {
			final RevCommit sourceCommit = repo.parseCommit(fromTransplantHead);
			final CommitBuilder builder = ExecutableSupport.toBuilder(sourceCommit);
			builder.setParentId(ontoTransplantRoot.toObjectId());
			startData = repo.insertCommit(builder);
		}

		final CommitId dataForState = startData;
		// A start equal to the head leaves nothing to transplant, so the tracker is built from the
		// repository alone. Otherwise it gets both ids plus the commit of every head ref.
		if (dataForState.equals(fromTransplantHead)) {
			this.refStore = new SkipAwareFileState(repo);
		} else {
			Collection<RefSpec2> heads = repo.getHeadRefs();
			Collection<CommitId> svnHeads = new ArrayList<CommitId>(heads.size());
			for (RefSpec2 head : heads) {
				svnHeads.add(repo.resolve(head));
			}
			this.refStore = new SkipAwareFileState(repo, fromTransplantHead, dataForState, svnHeads);
			this.listener = TreeWalkListener.NONE;
		}
	}

	/**
	 * Takes a plan built elsewhere, as RebasePlanner does.
	 */
	public RebaseOperation(GitContext repo, StateTracker refStore, Merger reflogWriter) {
		super(repo);

		this.reflogWriter = reflogWriter;
		this.refStore = refStore;
		this.listener = TreeWalkListener.NONE;
	}

	@Override
	protected void beforePerform() {
	}

	@Override
	protected void perform(SyncListener syncListener) {
		if (skipWalk) {
			finishWithoutRebase();
			return;
		}

		context.resolve(RefSpec2.HEAD);
		try {
			// A tracker still marked merging means an earlier run stopped inside writeCommit. That
			// commit is completed from the index before the queue continues.
			if (refStore.isMerging()) {
				replayCommit();
			} else {
				// HEAD is captured before anything is rewritten so that updateHead can point HEAD
				// at this ref again at the end.
				RefTarget headRef = context.readRef(RefSpec2.HEAD);
				refStore.setCurrentRef(headRef);

				if (!dryRun) {
					reflogWriter.prepare(context);
				}

				backupReflog();
				preserveObjects();

				if (headRef.isCommit()) {
					final CommitId headCommit = headRef.getCommitId();
					writePreventGcCommit(headCommit);
				}
			}

			// The listener sees the plan before replay and again after HEAD moves. The reflog
			// backup is restored only after all writes are done, and the tracker is cleared last.
			listener.beforeReplay(refStore);
			replayPending();

			updateHead();

			listener.afterHeadUpdate(refStore);

			restoreReflog();
			refStore.clear();
		} finally {
			// A replay left in merging state skips the refresh unless keepHead is set.
			if (keepHead || !refStore.isMerging()) {
				context.refresh();
			}
		}
	}

	public StateTracker getRefStore() {
		return refStore;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public void setKeepHead(boolean keepHead) {
		this.keepHead = keepHead;
	}

	public void setListener(TreeWalkListener listener) {
		this.listener = listener;
	}

	private void backupReflog() {
		if (dryRun) {
			return;
		}

		backupExists = ExecutableSupport.backupReflog(context, RefSpec2.HEAD, "reflog.HEAD.backup");
	}

	private void restoreReflog() {
		if (dryRun) {
			return;
		}

		ExecutableSupport.restoreReflog(context, RefSpec2.HEAD, "reflog.HEAD.backup", backupExists);
		context.refresh();
	}

	@SneakyThrows
	private void updateHead() {
		final RefTarget target = refStore.getCurrentRef();
		// No captured ref means there is nothing to move HEAD to.
		if (target == null) {
			return;
		}

		try {
			if (!dryRun) {
				// The checkout runs before the HEAD ref is rewritten, and both are followed by a
				// refresh so cached repository state matches.
				reflogWriter.checkout(context, target, true);
			}
			RefUpdater.update(context, RefSpec2.HEAD, target);

			context.refresh();
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
	}

	/**
	 * Abandons the replay: restores the reflog, notifies the listener, clears the tracker, then
	 * moves HEAD to whatever ref the tracker still reports.
	 */
	private void finishWithoutRebase() {
		restoreReflog();

		listener.onSkip(refStore);
		refStore.clear();

		updateHead();
	}

	/**
	 * Completes a commit whose merge stopped. The tree comes from the index, and each parent of
	 * the commit on top of the stack is mapped through the rewritten ids. For example, parents A
	 * and B with only A rewritten to A2 give new parents A2 and B.
	 */
	@SneakyThrows
	private void replayCommit() {
		final CommitId headTree;
		try {
			headTree = writeIndexTree();
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}

		final CommitId srcCommitId = refStore.peek();
		final RevCommit srcCommit = context.parseCommit(srcCommitId);
		final RevCommit[] parents = srcCommit.getParents();
		final ObjectId[] newParents = new ObjectId[parents.length];

		for (int i = 0; i < parents.length; i++) {
			final CommitId newCommitId = refStore.getRewritten(CommitId.of(parents[i]));
			newParents[i] = newCommitId != null ? newCommitId.toObjectId() : parents[i];
		}

		recordCommit(srcCommitId, srcCommit, newParents, headTree);

		// With keepHead off, the finished state is written out at once.
		if (!keepHead) {
			refStore.flush();
		}
	}

	@SneakyThrows
	private CommitId writeIndexTree() throws IOException {
		Repository repository = context.getRepository();
		DirCache cache = new DirCache(repository.getIndexFile(), repository.getFS());
		cache.read();

		// Unresolved conflicts block the resume until the index is clean.
		if (cache.hasUnmergedPaths()) {
			throw new GitKitException2("Unable to proceed: you should resolve conflict first");
		} 

		ObjectId tree;
		ObjectInserter inserter = repository.newObjectInserter();
		try {
			tree = cache.writeTree(inserter);
		} finally {
			// The inserter is closed even if writeTree fails.
			Resources.close(inserter);
		}

		return CommitId.of(tree);
	}

	/**
	 * Restores defaults: real run, keepHead on, walking enabled, no listener.
	 */
	@Override
	protected void init() {
		setDryRun(false);
		setKeepHead(true);
		this.skipWalk = false;
		setListener(TreeWalkListener.NONE);
	}

	/**
	 * Depth-first replay. The top commit is only peeked, and each parent not yet done is pushed
	 * above it, so the commit is revisited after its parents. For example, with C on top and its
	 * parent B not done, B is pushed and replayed, and on a later pass C finds B done and is
	 * replayed.
	 */
	private void replayPending() {
		while (refStore.hasPending()) {
			CommitId commitId = refStore.peek();
			// Pinned before parsing so gc cannot drop it mid-rewrite.
			writePreventGcCommit(commitId);

			RevCommit commit = context.parseCommit(commitId);
			boolean dependenciesExecuted = true;
			RevCommit[] parents = commit.getParents();
			for (RevCommit parent : parents) {
				CommitId parentCommitId = CommitId.of(parent);
				if (!refStore.isDone(parentCommitId)) {
					// parent commit not executed, need execute it first
					refStore.push(parentCommitId);
					dependenciesExecuted = false;
				} 
			}

			if (dependenciesExecuted) {
				// A commit with no parents can only move through the new parent recorded for
				// roots.
				if (parents.length > 0) {
					replayParents(commit, parents);
				} else {
					// a root commit is attached to the parent recorded for it, if any
					rewriteRootCommit(commit);
				}
				refStore.markDone(commitId);
			}

			if (!keepHead) {
				refStore.flush();
			}
		}
	}

	private void replayParents(RevCommit commit, RevCommit[] parents) {
		// Extra parents that the tracker links to this commit are dropped before mapping.
		parents = filterParents(commit, parents);

		boolean rewrite = false;

		ObjectId[] newParents = new ObjectId[parents.length];
		// For example, parents P1 and P2 with only P1 rewritten to P1n give new parents P1n and
		// P2.
		for (int i = 0; i < parents.length; i++) {
			RevCommit parent = parents[i];

			CommitId parentId = CommitId.of(parent);

			CommitId newParentId = refStore.getRewritten(parentId);
			if (newParentId != null) {
				newParents[i] = newParentId.toObjectId();
				rewrite = true;
			} else {
				newParents[i] = parent;
			}
		}

		// If no parent changed, the commit keeps its id and no mapping is recorded for it.
		if (!rewrite) {
			return;
		}
		writeCommit(commit, parents, newParents);
	}

	/**
	 * Gives a root commit the recorded new parent. An empty-tree copy of the root serves as the
	 * old parent, so the merge starts from an empty tree, and the recorded id becomes the new
	 * parent.
	 */
	private void rewriteRootCommit(RevCommit commit) {
		CommitId rootId = CommitId.of(commit);
		CommitId trunkId = refStore.getNewRootParent(rootId);
		if (trunkId == null) {
			// no new parent recorded for this root
			return;
		}

		// a root commit has no parents
		Log.checkEquals(0, commit.getParentCount());
		
		RevCommit trunk = createEmptyCommit(commit);
		writeCommit(commit, new RevCommit[] { trunk }, new ObjectId[] { trunkId.toObjectId() });
	}

	@SneakyThrows
	private void writeCommit(RevCommit commit, RevCommit[] parents, ObjectId[] newParents) {
		CommitId headTree;

		// The merging flag is flushed before the merge so that, if it stops, a later perform can
		// resume through replayCommit.
		if (!keepHead) {
			refStore.setMerging(true);
			refStore.flush();
		}

		try {
			// A dry run reuses the commit's own tree instead of merging.
			if (dryRun) {
				headTree = CommitId.copyOf(commit.getTree());
			} else {
				headTree = mergeCommitTree(commit, parents, newParents);
			}
			Log.notNull(headTree);
		} catch (SyncException e) {
			if (keepHead) {
				finishWithoutRebase();
			}
			throw e;
		} catch (IOException e) {
			finishWithoutRebase();
			throw GitKitException2.wrap(e);
		} catch (GitKitException2 e) {
			finishWithoutRebase();
			throw e;
		}

		recordCommit(CommitId.copyOf(commit), commit, newParents, headTree);
	}

	/**
	 * Marking both the old and the new id done stops either from being replayed when met again as
	 * a parent. Merging is cleared once the new commit exists.
	 */
	private void recordCommit(CommitId commitId, RevCommit commit, ObjectId[] newParents, CommitId headTree) {
		CommitId newCommitId = createCommit(commit, newParents, headTree);
		refStore.putRewritten(commitId, newCommitId);
		refStore.markDone(commitId);
		refStore.markDone(newCommitId);

		refStore.setMerging(false);
	}

	/**
	 * Keeps the first parent, and keeps a later parent only when the tracker does not link it to
	 * this commit. A single parent or none is returned as is.
	 */
	private RevCommit[] filterParents(RevCommit commit, RevCommit[] parents) {
		if (parents.length <= 1) {
			return parents;
		}

		List<RevCommit> filteredParents = new ArrayList<RevCommit>(1);
		filteredParents.add(parents[0]);
		for (int i = 1; i < parents.length; i++) {
			RevCommit other = parents[i];
			if (!refStore.isLinked(CommitId.of(commit.getId()), CommitId.copyOf(other))) {
				filteredParents.add(other);
			}
		}

		return filteredParents.toArray(new RevCommit[0]);
	}

	private CommitId mergeCommitTree(RevCommit commit, ObjectId[] parents, ObjectId[] newParents) throws IOException {
		List<CommitId> parentCommitIds = new ArrayList<CommitId>();
		for (ObjectId parent : parents) {
			parentCommitIds.add(CommitId.of(parent));
		}

		List<CommitId> newParentCommitIds = new ArrayList<CommitId>();
		for (ObjectId parent : newParents) {
			newParentCommitIds.add(CommitId.of(parent));
		}

		return MergeCommitWriter.writeMergedTree(context, commit, parentCommitIds, newParentCommitIds, reflogWriter);
	}

	/**
	 * Copies the original commit's metadata, replaces its tree and parents, and pins the inserted
	 * result.
	 */
	private CommitId createCommit(RevCommit commit, ObjectId[] parents, CommitId tree) {
		final CommitBuilder builder = ExecutableSupport.toBuilder(commit);
		builder.setTreeId(tree.toObjectId());
		builder.setParentIds(parents);

		CommitId headCommitId = context.insertCommit(builder);
		writePreventGcCommit(headCommitId);
		return headCommitId;
	}

	/**
	 * Appends a HEAD reflog entry from the zero id to the commit; git gc keeps objects that reflog
	 * entries reach. Nothing is written in a dry run.
	 */
	public void writePreventGcCommit(CommitId commitId) {
		if (dryRun) {
			return;
		}

		context.appendReflog(
				RefSpec2.HEAD,
				new ReflogEntry(CommitId.zero(), commitId, new PersonIdent("prevent", "from@gc"),
						"Artificial commit to prevent from gc"));
	}

	/**
	 * Pins every commit the tracker asks to preserve, and its rewritten id when it has one.
	 */
	private void preserveObjects() {
		if (dryRun) {
			return;
		}

		Collection<CommitId> objectsToPreserve = refStore.getCommitsToPreserve();
		for (CommitId commitId : objectsToPreserve) {
			writePreventGcCommit(commitId);

			final CommitId newId = refStore.getRewritten(commitId);
			if (newId != null) {
				writePreventGcCommit(newId);
			}
		}
	}

	/**
	 * Inserts a parentless copy of the commit's metadata with an empty tree.
	 */
	private RevCommit createEmptyCommit(RevCommit commit) {
		final CommitId emptyTree = ExecutableSupport.writeEmptyTree(context);
		final CommitBuilder builder = ExecutableSupport.toBuilder(commit);
		builder.setTreeId(emptyTree.toObjectId());
		builder.setParentIds();

		final CommitId emptyCommitId = context.insertCommit(builder);
		return context.parseCommit(emptyCommitId);
	}
}
