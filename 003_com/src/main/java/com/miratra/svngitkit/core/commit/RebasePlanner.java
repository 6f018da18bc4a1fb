/*
 * Rebases a branch, or HEAD when none is given, onto another ref by building a replay plan for
 * RebaseOperation, and falls back to the Merger's own rebase when that throws SyncException. The
 * plan walks the branch back to its first commit that is also in onto's history, marks onto's
 * newer commits done, and pairs off leading commits with equal trees. It then records the new
 * parent of the branch's oldest commit, links the commits of both sides and pushes the branch
 * head. When no branch commit is left to move, the branch ref is set directly to onto.
 */
package com.miratra.svngitkit.core.commit;

import java.util.Iterator;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RefTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

public class RebasePlanner {

	private final GitContext repo;
	private final Merger rebaseLog;

	public RebasePlanner(GitContext repo, Merger rebaseLog) {
		this.repo = repo;
		this.rebaseLog = rebaseLog;
	}

	public void rebase(RefSpec2 commitish, RefSpec2 onto) throws GitKitException2 {
		RefSpec2 branch = commitish != null ? commitish : RefSpec2.HEAD;
		try {
			rebaseWithReplaceCommit(branch, onto);
		} catch (SyncException e) {
			Log.getLogger().warn("Rebase with replace-commit failed: " + e.getMessage() + "; trying to perform \"git rebase\"", e);
			rebaseWithGitCommand(branch, onto);
		}
	}

	/**
	 * Passes onto's id as the third argument only when the root of the branch's history already
	 * lies in onto's history; otherwise that argument is null.
	 */
	private void rebaseWithGitCommand(RefSpec2 commitish, RefSpec2 onto) throws GitKitException2 {
		try {
			CommitId originalForce = null;
			if (!isRebaseNeeded(commitish, onto)) {
				originalForce = repo.resolve(onto);
			}
			rebaseLog.rebase(repo, new RefTarget(commitish), originalForce, repo.resolve(onto));
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
	}

	private void rebaseWithReplaceCommit(RefSpec2 commitish, RefSpec2 onto) throws SyncException {
		StateTracker rebase = computeRebasePlan(
				ExecutableSupport.resolveCommit(repo, commitish),
				ExecutableSupport.resolveCommit(repo, onto));

		if (rebase != null) {
			runRebaseOperation(rebase);
		} else {
			updateBranchRef(commitish, onto);
		}
	}

	/**
	 * keepHead is on, so a SyncException inside the operation abandons the replay before reaching
	 * the fallback in rebase. Tags are retargeted through the listener.
	 */
	private void runRebaseOperation(StateTracker rebase) {
		RebaseOperation op = new RebaseOperation(repo, rebase, rebaseLog);
		op.setListener(new TagRetargeter(repo, rebaseLog, null));
		op.setKeepHead(true);
		op.run(SyncListener.NONE);
	}

	private void updateBranchRef(RefSpec2 commitish, RefSpec2 onto) {
		CommitId targetCommit = repo.resolve(onto);

		rebaseLog.prepare(repo);
		RefUpdater.updateAndLog(repo, commitish, new RefTarget(targetCommit), rebaseLog);
	}

	/**
	 * The walk is disposed even when planning throws.
	 */
	private StateTracker computeRebasePlan(RevCommit branch, RevCommit onto) {
		RevWalk walk = new RevWalk(repo.getRepository());
		try {
			return computeRebasePlanWithWalk(branch, onto, walk);
		} finally {
			walk.dispose();
		}
	}

	/**
	 * Computes what should be rebased and in which order.
	 * The algorithm is following:
	 *  - we walk {@code branch} until we meet some commit from the history of {@code onto}, this will be the start commit
	 *  - all commits of {@code onto} from the start commit and older are excluded from the rebase plan
	 *  - if the oldest commit of {@code branch} has a parent, then the oldest commits of both sides
	 *    with equal trees are matched and removed from the plan
	 */
	private StateTracker computeRebasePlanWithWalk(RevCommit branch, RevCommit onto, RevWalk walk) {
		List<RevCommit> branchCommits;
		List<RevCommit> ontoCommits = ExecutableSupport.getHistory(repo, onto);

		// up to the start commit
		RevCommit start = null;

		branchCommits = new ArrayList<RevCommit>();
		Iterator walker = ExecutableSupport.iterateHistory(walk, branch);
		// For example, if branch history D, C, B, A meets A in onto's history, branchCommits
		// becomes D, C, B and start is A.
		while (walker.hasNext()) {
			RevCommit commit = (RevCommit) walker.next();

			if (containsCommit(ontoCommits, commit)) {
				start = commit;
				break;
			}
			branchCommits.add(commit);
		}

		// If no shared commit was found, start is null and all of onto's commits stay in the plan.
		List<RevCommit> rebaseOntoCommits = sublistBefore(ontoCommits, start);
		return buildRebasePlan(branchCommits, rebaseOntoCommits, start);
	}

	/**
	 * Returns null when the walk found no branch commit, or when matching removed every one.
	 */
	private StateTracker buildRebasePlan(List<RevCommit> branchCommits, List<RevCommit> rebaseOntoCommits, RevCommit start) {
		StateTracker plan = newRebasePlan();
		if (isEmpty(branchCommits)) {
			return null;
		}

		// The last collected commit is the branch's oldest one not in onto's history.
		RevCommit branchRoot = Log.notNull((RevCommit) lastOrNull(branchCommits));
		if (!isRootCommit(branchRoot)) {
			matchLeadingCommits(branchCommits, rebaseOntoCommits, plan);

			if (isEmpty(branchCommits)) {
				return null;
			}
		}
		RevCommit branchHead = branchCommits.get(0);
		// The new parent is the first remaining onto commit, or the start commit when none remain.
		RevCommit rebaseDestination = Log.notNull(rebaseOntoCommits.size() == 0 ? start : rebaseOntoCommits.get(0));

		// Remaining onto commits are marked done so they are never replayed. HEAD becomes the ref
		// moved at the end, and the branch head is the first commit to replay.
		addCommitsToPlan(plan, rebaseOntoCommits, branchHead);
		addPlanStep(branchRoot, rebaseDestination, plan);

		linkCommitPairs(plan, branchCommits, rebaseOntoCommits);

		return plan;
	}

	/**
	 * Links every branch commit to every remaining onto commit. For example, 3 branch commits and
	 * 2 onto commits give 6 links, which filterParents uses to drop merged-in onto parents.
	 */
	private void linkCommitPairs(StateTracker plan, List<RevCommit> branchCommits, List<RevCommit> rebaseOntoCommits) {
		for (RevCommit prev : branchCommits) {
			CommitId sourceCommit = CommitId.copyOf(prev.getId());
			for (RevCommit onto : rebaseOntoCommits) {
				plan.link(sourceCommit, CommitId.copyOf(onto.getId()));
			}
		}
	}

	private boolean isEmpty(List<RevCommit> commits) {
		return commits.size() == 0;
	}

	private StateTracker newRebasePlan() {
		return new MemoryStateTracker();
	}

	private void addCommitsToPlan(StateTracker plan, List<RevCommit> rebaseOntoCommits, RevCommit branchHead) {
		removeCommits(plan, rebaseOntoCommits);

		plan.setCurrentRef(repo.getRef(RefSpec2.HEAD));
		plan.push(CommitId.of(branchHead));
	}

	/**
	 * A non-root oldest commit has its old parent rewritten to the destination. A root commit
	 * instead gets the destination as its new parent.
	 */
	private void addPlanStep(RevCommit branchRoot, RevCommit rebaseDestination, StateTracker plan) {
		if (!isRootCommit(branchRoot)) {
			recordReplacement(plan, branchRoot.getParent(0), rebaseDestination);
		} else {
			recordKeptCommit(plan, branchRoot, rebaseDestination);
		}
	}

	/**
	 * True when the root of the branch's full history is missing from onto's history.
	 */
	private boolean isRebaseNeeded(RefSpec2 commitish, RefSpec2 onto) {
		RevCommit branch = ExecutableSupport.resolveCommit(repo, commitish);
		RevCommit branchRoot = Log.notNull((RevCommit) lastOrNull(ExecutableSupport.getHistory(repo, branch)));
		RevCommit branchRestore = ExecutableSupport.resolveCommit(repo, onto);
		return !containsCommit(ExecutableSupport.getHistory(repo, branchRestore), branchRoot);
	}

	private boolean isRootCommit(RevCommit commit) {
		return commit.getParentCount() == 0;
	}

	/**
	 * Compares the last element of each list. While their trees match, the branch commit is
	 * recorded as rewritten to the onto commit and both are removed. For example, B1 and O1 with
	 * equal trees map B1 to O1, and then B2 is compared with O2.
	 */
	private void matchLeadingCommits(List<RevCommit> branchCommits, List<RevCommit> rebaseOntoCommits, StateTracker plan) {
		while (true) {
			RevCommit branchCommit = (RevCommit) lastOrNull(branchCommits);
			RevCommit ontoCommit = (RevCommit) lastOrNull(rebaseOntoCommits);
			if (branchCommit != null && ontoCommit != null && sameTree(branchCommit, ontoCommit)) {
				recordReplacement(plan, branchCommit, ontoCommit);
				branchCommits.remove(branchCommit);
				rebaseOntoCommits.remove(ontoCommit);
			} else {
				break;
			}
		}
	}

	private void removeCommits(StateTracker plan, List<RevCommit> removed) {
		for (RevCommit commit : removed) {
			plan.markDone(CommitId.of(commit));
		}
	}

	private void recordReplacement(StateTracker plan, RevCommit removed, RevCommit replaced) {
		plan.putRewritten(CommitId.of(removed.getId()), CommitId.of(replaced.getId()));
	}

	private void recordKeptCommit(StateTracker plan, RevCommit commit, RevCommit parent) {
		plan.putNewRootParent(CommitId.of(commit.getId()), CommitId.of(parent.getId()));
	}

	/**
	 * Returns the elements before obj, or the whole list when obj is null or absent. For example,
	 * X, Y, A, Z cut at A gives X, Y.
	 */
	private List<RevCommit> sublistBefore(List<RevCommit> list, RevCommit obj) {
		if (obj == null) {
			return list;
		}
		int index = indexOfCommit(list, obj);
		return index != -1 ? list.subList(0, index) : list;
	}

	private int indexOfCommit(List<RevCommit> list, RevCommit obj) {
		for (int i = 0; i < list.size(); i++) {
			if (sameId(list.get(i), obj)) {
				return i;
			}
		}
		return -1;
	}

	private boolean containsCommit(List<RevCommit> list, RevCommit obj) {
		for (RevCommit rev : list) {
			if (sameId(rev, obj)) {
				return true;
			}
		}
		return false;
	}

	private boolean sameId(RevCommit o1, RevCommit o2) {
		return o1.getId().equals(o2.getId());
	}

	private boolean sameTree(RevCommit o1, RevCommit o2) {
		return o1.getTree().getId().equals(o2.getTree().getId());
	}

	/**
	 * Returns the list's last element, or null for an empty list.
	 */
	private Object lastOrNull(List<RevCommit> list) {
		if (list.size() == 0) {
			return null;
		}
		return list.get(list.size() - 1);
	}
}
