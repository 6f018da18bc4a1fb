/*
 * Merger that passes ref syncing and file-system queries to a FileSystemPolicy, rejects prepare,
 * updateUrl, copy, setFlags and purgeRefs with UnsupportedOperationException, and sends merge to
 * ConflictMerger.DEFAULT. Its own work is rebase: after reloading the repository it collects the
 * commits reachable from HEAD but not from parentCommit, replays them from the end of that list on
 * top of subtreeCommit, points HEAD through RefUpdater at the last replayed commit and calls
 * checkout to rebuild the index from HEAD's tree.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RefTarget;
import com.miratra.svngitkit.core.internal.RevWalkUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.util.FS;

class CommitReplayer implements Merger {

	private final FileSystemPolicy delegate;

	public CommitReplayer(FileSystemPolicy delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public boolean syncRef(GitContext repository, String name, String value, boolean isLocked) {
		return delegate.syncRef(repository, name, value, isLocked);
	}

	@Override
	public FS getFileSystem() {
		return delegate.getFileSystem();
	}

	@Override
	public boolean allowsRead(File path) {
		return delegate.allowsRead(path);
	}

	@Override
	public boolean allowsWrite(File path) {
		return delegate.allowsWrite(path);
	}

	@Override
	public void prepare(GitContext repository) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateUrl(GitContext repository, String message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(GitContext source, GitContext target) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFlags(GitContext repository, boolean force, boolean isLocked) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void purgeRefs(GitContext repository) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void rebase(GitContext repo, RefTarget headCommit, CommitId parentCommit, CommitId subtreeCommit) {
		repo.reloadRepository();
		Repository repository = repo.getGitRepository();

		CommitId headIdUnparsed = repo.getRefCommit(RefSpec2.HEAD);
		
		RevWalk walk = new RevWalk(repository);
		try {
			// get interesting refs
	
			RevCommit headId = walk.lookupCommit(CommitId.toObjectId(headIdUnparsed));
			RevCommit tailId = repo.parseCommit(subtreeCommit);
			RevTree tailTree = tailId.getTree();
	
			walk.reset();
			walk.markStart(headId);
	
			Log.trace(parentCommit);
			boolean isCheckoutRequired = false;
			// With no parentCommit nothing is marked uninteresting, so every commit reachable from
			// HEAD is replayed and each keeps its own tree unmerged.
			if (parentCommit != null) {
				// parent commit
				RevCommit parentId2 = walk.lookupCommit(CommitId.toObjectId(parentCommit));
				// parseCommit fills in the same object that lookupCommit returned, so getTree on
				// the next line has data.
				walk.markUninteresting(walk.parseCommit(parentId2));
				// Merging is needed only when the new base tree differs from the old parent's
				// tree; with equal trees each replayed commit keeps its original tree.
				isCheckoutRequired = isDifferent(tailTree, parentId2.getTree().getId());
			}
			walk.setRevFilter(RevFilter.ALL);
	
			List<RevCommit> list = new ArrayList<RevCommit>();
	
			for (Iterator<RevCommit> iter = walk.iterator(); iter.hasNext();) {
				RevCommit head = iter.next();
				list.add(repo.parseCommit(CommitId.fromNonZeroId(head.getId())));
			}
	
			ObjectId latestCommitId = CommitId.toObjectId(subtreeCommit);
			// Example: history A, B, C with HEAD at C and parentCommit A, walked as [C, B]; B is
			// replayed onto subtree commit S as B', then C onto B' as C', and HEAD moves to C'. An
			// empty list leaves latestCommitId as subtreeCommit itself.
			if (list.size() > 0) {
				RevCommit lastCommit = tailId;
	
				for (int i = list.size() - 1; i >= 0; i--) {
					RevCommit originalCommit = list.get(i);
					lastCommit = replayCommit(repo, originalCommit, lastCommit, isCheckoutRequired);
				}
				// A RevCommit is an ObjectId, so the last replayed commit serves directly as the
				// new HEAD id.
				latestCommitId = lastCommit;
			}
	
			CommitId newCommit = CommitId.fromNonZeroId(latestCommitId);
			new RefUpdater(repo, RefSpec2.HEAD, newCommit).execute(SyncListener.NONE);
			// Only the index is rebuilt; checkout writes no working-tree files.
			checkout(repo, new RefTarget(RefSpec2.HEAD), false);
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		} finally {
			walk.dispose();
		}
	}

	@Override
	public void checkout(GitContext repository, RefTarget ref, boolean isLocked) {
		// Only RefTargets that name a ref are handled; any other kind throws
		// UnsupportedOperationException.
		if (!ref.isRef()) {
			throw new UnsupportedOperationException();
		}
		
		try {
			CommitId headCommit = repository.getRefCommit(ref.getRef());
			Repository repo = repository.getGitRepository();
			DirCache index = new DirCache(repo.getIndexFile(), repo.getFS());
			index.lock();
			
			DirCacheBuilder builder = index.builder();
			ObjectReader reader = repo.getObjectDatabase().newReader();
			// The empty path prefix places HEAD's tree at the index root at stage 0, and finish
			// replaces every entry the index held before.
			builder.addTree("".getBytes(), DirCacheEntry.STAGE_0, reader, CommitId.toObjectId(headCommit));
			builder.finish();
			RevWalkUtils.close(reader);
			// write stores the new index in the lock file and commit moves it into place,
			// releasing the lock taken above.
			index.write();
			index.commit();
		} catch (IOException e) {
			throw rethrowUnchecked(GitKitException2.wrap(e));
		} catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	private boolean isDifferent(ObjectId first, ObjectId second) {
		return !first.equals(second);
	}

	private RevCommit replayCommit(GitContext repository, RevCommit originalCommit, RevCommit lastCommit, boolean isCheckoutRequired) {
		try {
			// A root commit gets lastCommit as its only parent; otherwise only the first parent is
			// swapped and any further merge parents stay.
			ObjectId[] parents = originalCommit.getParents();
			if (parents.length == 0) {
				parents = new ObjectId[] { lastCommit };
			} else {
				parents[0] = lastCommit;
			}

			CommitBuilder newCommit = ExecutableSupport.toCommitBuilder(originalCommit);
			if (isCheckoutRequired) {
				MergeStrategy two = MergeStrategy.SIMPLE_TWO_WAY_IN_CORE;
				org.eclipse.jgit.merge.Merger merger = two.newMerger(repository.getGitRepository());
				ObjectId[] mergeSources = new ObjectId[] { lastCommit, originalCommit };

				// A conflicting two-way merge throws GitKitException2 naming both commits, and the
				// exception leaves rebase before HEAD is moved.
				if (!merger.merge(mergeSources)) {
					throw new GitKitException2("Couldn't merge commits: " + lastCommit + " and " + originalCommit);
				}

				newCommit.setTreeId(merger.getResultTreeId());
			}
			
			newCommit.setParentIds(parents);

			CommitId commitRef = repository.writeCommit(newCommit);
			return repository.parseCommit(commitRef);
		} catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	@Override
    public void merge(GitContext repository, List refsToParent) throws SyncException {
    	ConflictMerger.DEFAULT.merge(repository, refsToParent);
    }

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
