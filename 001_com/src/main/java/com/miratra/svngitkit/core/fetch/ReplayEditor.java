/*
 * Moves local commits onto a new base: applyChanges walks the commits reachable from HEAD but not
 * from startCommitId, rewrites them oldest first on top of the commit for endCommitId, moves HEAD
 * to the result and rebuilds the index through commitTree. Config and file-system questions go to
 * the Config2 delegate, merge goes to Dispatcher.DEFAULT, and begin, end, deleteBranch, copyBranch
 * and setFlags throw UnsupportedOperationException.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.Resources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.Merger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ReplayEditor implements GitRepositoryWriter {

	private final Config2 delegate;

	public ReplayEditor(@NotNull Config2 delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean accepts(GitSvnRepository context, String key, String value, boolean replace) {
		return delegate.prepareEntry(context, key, value, replace);
	}

	@Override
	public FS getFileSystem() {
		return delegate.getFS();
	}

	@Override
	public boolean isFileModeSupported(File file) {
		return delegate.isTracked(file);
	}

	@Override
	public boolean isSymlinksSupported(File file) {
		return delegate.isTracked(file);
	}

	@Override
	public void begin(GitSvnRepository context) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteBranch(GitSvnRepository context, String path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copyBranch(GitSvnRepository context, GitSvnRepository parentContext) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFlags(GitSvnRepository context, boolean keepIndex, boolean keepObjects) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void end(GitSvnRepository context) {
		throw new UnsupportedOperationException();
	}

	@SneakyThrows
	@Override
	public void applyChanges(GitSvnRepository context, @Nullable GitRef refToFetch, CommitId startCommitId, CommitId endCommitId) {
		context.reopenRepository();

		final Repository repository = context.getRepository();
		// HEAD must resolve to a commit; its history supplies the commits to replay.
		final CommitId resolvedHead = context.requireCommitId(Ref2.head);
		final RevWalk walk = new RevWalk(repository);
		try {
			final RevCommit head = walk.lookupCommit(CommitId.toObjectId(resolvedHead));
			// Looked up from endCommitId: its tree is compared below, and it becomes the first
			// parent of the replayed chain.
			final RevCommit startCommit = context.findCommit(endCommitId);
			final RevTree tree = startCommit.getTree();

			// Compare with HEAD and expected commit to synchronize direct changes
			walk.reset();
			walk.markStart(head);
			Log.check(startCommitId);
			boolean appleChangesBeforeCommit = false;
			if (startCommitId != null) {
				final RevCommit svnCommit = walk.lookupCommit(CommitId.toObjectId(startCommitId));
				// Hiding commits reachable from startCommitId leaves only HEAD's commits beyond
				// it; without startCommitId every commit reachable from HEAD is listed.
				walk.markUninteresting(walk.parseCommit(svnCommit));
				// Set when the target tree differs from startCommitId's tree; each replayed commit
				// then gets a merged tree instead of its own.
				appleChangesBeforeCommit = isDifferent(tree, svnCommit.getTree().getId());
			}

			walk.setRevFilter(RevFilter.ALL);

			final List<RevCommit> list = new ArrayList<>();
			// The walk yields newer commits first, so the list runs from newest to oldest.
			for (RevCommit commit : walk) {
				list.add(context.findCommit(CommitId.ofNonZero(commit.getId())));
			}

			final ObjectId rebased;
			if (list.size() > 0) {
				RevCommit parent = startCommit;
				// Example: HEAD is C2 on C1 on S, and S is startCommitId: the list is [C2, C1], C1
				// is rewritten onto startCommit as C1', then C2 onto C1', and HEAD moves to C2'.
				for (int i = list.size() - 1; i >= 0; i--) {
					parent = rebaseCommit(context, list.get(i), parent, appleChangesBeforeCommit);
				}
				rebased = parent;
			} else {
				// Nothing to replay, so HEAD simply moves to endCommitId.
				rebased = CommitId.toObjectId(endCommitId);
			}

			final RefUpdate2 update = new RefUpdate2(context, Ref2.head, CommitId.ofNonZero(rebased));
			update.commit(CommitOption.DEFAULT);

			commitTree(context, new GitRef(BranchName.head), false);
		} finally {
			// Runs even when a rebase step throws, releasing the walk's resources.
			walk.dispose();
		}
	}

	@SneakyThrows
	@Override
	public void commitTree(GitSvnRepository context, @NotNull GitRef refToFetch, boolean checkoutIndex) {
		if (refToFetch.holdsBranchName()) {
			try {
				final CommitId selectedCommitId = context.resolveTreeId(CommitBuilders.resolveRevision(context, refToFetch));

				final Repository repository = context.getRepository();
				// The new DirCache is locked, filled from the resolved tree at stage 0 with an
				// empty path prefix, then written and committed, so the index holds exactly that
				// tree.
				final DirCache newTree = new DirCache(repository.getIndexFile(), repository.getFS());
				newTree.lock();
				final DirCacheBuilder builder = newTree.builder();
				final ObjectReader reader = repository.getObjectDatabase().newReader();
				builder.addTree(new byte[0], DirCacheEntry.STAGE_0, reader, CommitId.toObjectId(selectedCommitId));
				builder.finish();
				Resources.closeQuietly(reader);
				newTree.write();
				newTree.commit();
			} catch (IOException e) {
				throw GitKitException2.wrap(e);
			}
		} else {
			throw new UnsupportedOperationException();
		}
	}

	private boolean isDifferent(ObjectId a, ObjectId b) {
		return !a.equals(b);
	}

	@SneakyThrows
	private RevCommit rebaseCommit(GitSvnRepository context, RevCommit oldCommit, RevCommit parent, boolean appleChangesBefore) {
		// The new parent replaces only the first parent, so a merge commit keeps its other
		// parents; a root commit gets the new parent as its only one.
		ObjectId[] parents = oldCommit.getParents();
		if (parents.length == 0) {
			parents = new ObjectId[] {parent};
		} else {
			parents[0] = parent;
		}

		final CommitBuilder commitBuilder = CommitBuilders.fromCommit(oldCommit);
		if (appleChangesBefore) {
			final Merger twoWayMerger = MergeStrategy.SIMPLE_TWO_WAY_IN_CORE.newMerger(context.getRepository());
			// In-memory two-way merge of the new parent and the old commit; a conflict throws
			// before HEAD is moved, with both ids in the message.
			if (twoWayMerger.merge(new ObjectId[]{parent, oldCommit})) {
				commitBuilder.setTreeId(twoWayMerger.getResultTreeId());
			} else {
				throw new GitKitException2("Couldn't merge commits: " + parent + " and " + oldCommit);
			}
		}

		commitBuilder.setParentIds(parents);

		// The written commit is read back as a RevCommit so it can serve as the next commit's
		// parent.
		return context.findCommit(context.writeCommit(commitBuilder));
	}

	@Override
	public void merge(GitSvnRepository context, List<CommitId> list) throws SyncException {
		Dispatcher.DEFAULT.merge(context, list);
	}
}
