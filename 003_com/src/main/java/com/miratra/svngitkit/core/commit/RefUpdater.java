/*
 * Moves, deletes and links git refs through JGit, and doubles as a runnable operation that
 * force-sets one ref to one commit. Direct updates go through updateRefForced, which deletes when
 * no commit is given; symbolic targets go through linkRef. The callback path first resolves the
 * name to the leaf ref it points at, then, if that ref is the checked-out one and the tree
 * changes, lets a Merger check out the new tree with HEAD detached at the old commit, restores
 * HEAD, and only then moves the ref.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RefTarget;

import java.io.IOException;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;

/**
 * Deals with low-level git ref manipulations.
 */
public class RefUpdater extends AbstractSvnOperation {
	public static CommitId deleteRef(GitContext context, RefSpec2 refName) {
		// Passing no commit makes updateRefForced delete; detach true removes a symbolic ref
		// itself rather than the ref it points to.
		return updateRefForced(context, refName, null, true);
	}

	public static CommitId updateRefForced(GitContext context, RefSpec2 refName, CommitId newHead, boolean detach) {
		return updateRefForced(context, refName, newHead, detach, null, null);
	}

	@SneakyThrows
	public static CommitId updateRefForced(GitContext context, RefSpec2 refName, CommitId newHead, boolean detach, PersonIdent actor, String logMessageSuffix) {
		try {
			Repository repository = context.getGitRepository();
			// With detach true, JGit writes to the named ref even when it is symbolic, such as
			// HEAD, instead of following it to a branch.
			RefUpdate refUpdater = repository.updateRef(refName.toRefName().getName(), detach);
			ObjectId newObject = newHead != null ? newHead.getObjectId() : null;

			// Reflog identity and message are set only when an actor is given; the true flag has
			// JGit append the update status to the message.
			if (actor != null) {
				refUpdater.setRefLogIdent(actor);
				refUpdater.setRefLogMessage(logMessageSuffix, true);
			}

			RefUpdate.Result result;
			// Deletion is marked forced and a new id is written with forceUpdate, so the move
			// succeeds whether or not it is a fast-forward.
			if (newObject == null) {
				refUpdater.setForceUpdate(true);
				result = refUpdater.delete();
			} else {
				refUpdater.setNewObjectId(newObject);
				result = refUpdater.forceUpdate();
			}
			// Any other result, such as a rejection or lock failure, surfaces as a GitKitException2.
			if (!(result == RefUpdate.Result.FAST_FORWARD
				|| result == RefUpdate.Result.FORCED
				|| result == RefUpdate.Result.NEW
				|| result == RefUpdate.Result.NO_CHANGE))
			{
				throw new IOException("Could not update '" + refName + "' to " + newHead);
			}
			// The value returned is the ref's object id from before the change, wrapped through
			// CommitId.fromNonZeroId.
			return CommitId.fromNonZeroId(refUpdater.getOldObjectId());
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
	}

	public static void setHead(GitContext context, RefSpec2 refName) {
		linkRef(context, RefSpec2.HEAD, refName);
	}

	public static void applyChange(GitContext context, RefSpec2 refName, RefTarget target) {
		// A commit target is written through symbolic refs (detach false); a ref target makes
		// refName symbolic; any other kind throws UnsupportedOperationException.
		if (target.isCommit()) {
			RefUpdater.updateRefForced(context, refName, target.getCommit(), false);
		} else if (target.isRef()) {
			RefUpdater.linkRef(context, refName, target.getRef());
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public static void updateAndLog(GitContext context, RefSpec2 refName, RefTarget target, Merger callback) {
		applyChangeWithCallback(context, refName, target, callback);
	}

	public static void update(GitContext context, RefSpec2 refName, RefTarget target, Merger callback) {
		applyChangeWithCallback(context, refName, target, callback);
	}

	public static void update(GitContext context, RefSpec2 refName, RefTarget target) {
		applyChange(context, refName, target);
	}

	public static void applyChangeWithCallback(GitContext context, RefSpec2 refName, RefTarget target, Merger callback) {
		// Resolution comes first so that a name such as HEAD is handled as the branch it points
		// to, both for the current-branch test and for the final update, which runs after the
		// merge while refName still holds its old commit.
		applyResolved(context, resolveHeadRef(context, refName), target, callback);
	}

	private static void applyResolved(GitContext context, RefSpec2 refName, RefTarget target, Merger callback) {
		mergeIfNeeded(context, refName, target, callback);
		applyChange(context, refName, target);
	}

	private static RefSpec2 resolveHeadRef(GitContext context, RefSpec2 refName) {
		Ref leaf = getLeafRef(context.getGitRepository(), refName);
		// A name that does not exist yet has no leaf, so the original name is kept.
		return leaf != null ? RefName.of(leaf.getName()).toRef() : refName;
	}

	/**
	 * If refName is the current branch and its tree differs from target, merges target
	 * through the merger with HEAD detached at the old commit, then restores HEAD's previous target.
	 */
	private static void mergeIfNeeded(GitContext context, RefSpec2 refName, RefTarget target, Merger merger) {
		if (!isRefCurrent(context, refName)) {
			return;
		}

		CommitId oldCommit = context.getRefCommit(RefSpec2.HEAD);
		// When HEAD's old tree already equals the target's tree, no checkout is needed and the
		// merger is not called.
		if (isSameTree(context, new RefTarget(oldCommit), target)) {
			return;
		}
		merger.prepare(context);
		// HEAD's current target, branch link or commit, is captured before detaching so it can be
		// put back after the checkout; without that HEAD would stay detached at the old commit.
		RefTarget oldTarget = context.resolveRefTarget(RefSpec2.HEAD);
		setHeadCommit(context, oldCommit);
		mergeTarget(context, target, merger);
		setHeadTarget(context, oldTarget);
	}

	private static boolean isSameTree(GitContext context, RefTarget left, RefTarget right) {
		return(
			ExecutableSupport.peelToTree(context, left)
			.equals(ExecutableSupport.peelToTree(context, right))
		);
	}

	private static void setHeadCommit(GitContext context,
			CommitId newHead) {
		updateRefForced(context, RefSpec2.HEAD, newHead, true);
	}

	private static void setHeadTarget(GitContext context,
			RefTarget target) {
		applyChange(context, RefSpec2.HEAD, target);
	}

	@SneakyThrows
	private static void mergeTarget(GitContext context,
			RefTarget oldTarget,
			Merger callback) {
		try {
			callback.checkout(context, oldTarget, true);
		} catch (GitKitException2 e) {
			throw GitKitException2.wrap(e);
		}
	}

	private static boolean isRefCurrent(GitContext context, RefSpec2 refName) {
		Repository repository = context.getGitRepository();
		Ref targetRef = getLeafRef(repository, refName);
		Ref currentRef = getLeafRef(repository, RefSpec2.HEAD);
		// Compares the leaf refs reached from refName and from HEAD, so a symbolic name counts as
		// current when it ends at the checked-out branch.
		return currentRef.equals(targetRef);
	}

	@SneakyThrows
	private static Ref getLeafRef(Repository repository, RefSpec2 refName) {
		Ref result;
		try {
			result = repository.findRef(refName.toRefName().getName());
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
		// findRef returns null for an unknown name; getLeaf follows a symbolic chain to its final
		// non-symbolic ref.
		return result != null ? result.getLeaf() : null;
	}

	@SneakyThrows
	private static void linkRef(GitContext context, RefSpec2 name, RefSpec2 target) {
		try {
			// Linking a ref to the same RefSpec2 instance is skipped.
			if (target == name) {
				return;
			}

			RefUpdate refUpdater = context.getGitRepository().updateRef(name.toRefName().getName());
			// JGit link rewrites name as a symbolic ref to target; the accepted results match
			// those in updateRefForced.
			RefUpdate.Result result = refUpdater.link(target.toRefName().getName());
			if (!(result == RefUpdate.Result.FAST_FORWARD
				|| result == RefUpdate.Result.FORCED
				|| result == RefUpdate.Result.NEW
				|| result == RefUpdate.Result.NO_CHANGE))
			{
				throw new IOException("Could not update HEAD to " + target);
			}
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
	}

	private final RefSpec2 refName;
	private final CommitId target;

	public RefUpdater(GitContext repository, RefSpec2 refName, CommitId target) {
		super(repository);
		this.refName = refName;
		this.target = target;
	}

	@Override
	public void perform(SyncListener syncListener) {
		// A null target makes this a deletion of refName; the listener is not used.
		updateRefForced(repository, refName, target, false);
	}

	@Override
	protected void beforePerform() {
		Log.assertTrue(refName != null);
	}
}
