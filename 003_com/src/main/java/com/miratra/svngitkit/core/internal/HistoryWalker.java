/*
 * Finds where the first-parent line of a given commit meets the first-parent line that starts at
 * the constructor's commit. The two lines are extended one parent at a time, alternating so
 * neither grows far ahead, and the walk stops as soon as one line reaches a commit already on the
 * other. The pending line is kept between calls, so later calls reuse the ancestors already found.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

public class HistoryWalker {
	private final GitContext repository;
	/**
	 * First-parent chain from the start commit, newest first; it may hold plain ObjectIds as well
	 * as RevCommits.
	 */
	private final List pending;

	public HistoryWalker(GitContext repository, RevCommit start) {
		this.repository = repository;

		pending = new ArrayList();
		pending.add(start);
	}

	public CommitWalkResult collectHistory(RevCommit to) {
		// Target already on the pending line: there are no new commits and the target is itself
		// the meeting point.
		if (containsCommit(to)) {
			return new CommitWalkResult(Collections.emptyList(), to);
		}

		final RevWalk walk = new RevWalk(repository.getGitRepository());
		try {
			return walkHistory(walk, to);
		} finally {
			RevWalkUtils.close(walk);
		}
	}

	private List getPending() {
		return pending;
	}

	private boolean containsCommit(RevCommit commit) {
		return contains(commit, getPending());
	}

	private boolean contains(RevCommit commit, List branch) {
		final int index = indexOf(commit, branch);
		return index != -1;
	}

	private int indexOf(RevCommit commit, List branch) {
		for (int i = 0; i < branch.size(); i++) {
			if (((ObjectId) branch.get(i)).toObjectId().equals(commit.getId())) {
				return i;
			}
		}
		return -1;
	}

	private CommitWalkResult walkHistory(RevWalk walk, RevCommit to) {
		final List result = new ArrayList();
		result.add(to);

		for (;;) {
			// Advance the pending line when the result line cannot or should not advance
			if (!hasParent(result) || (result.size() > getPending().size() && hasParent(getPending()))) {
				if (!hasParent(getPending())) {
					break;
				}

				final RevCommit parent = parentOf(walk, getPending());
				final int pos = indexOf(parent, result);
				if (pos != -1) {
					// Result commits newer than the meeting point are returned; the meeting commit
					// itself becomes the tip.
					return new CommitWalkResult(result.subList(0, pos), (RevCommit) result.get(pos));
				}

				pending.add(parent);
			} else {
				final RevCommit ancestor = parentOf(walk, result);
				if (containsCommit(ancestor)) {
					return new CommitWalkResult(result, ancestor);
				}

				result.add(ancestor);
			}
		}
		// Both lines ran out of parents without meeting, so the whole result line comes back with
		// no tip.
		return new CommitWalkResult(result, null);
	}

	private boolean hasParent(List branch) {
		// Precondition: a line always holds at least one commit.
		Log.check(branch.size() != 0);
		return lastCommit(branch).getParentCount() > 0;
	}

	private RevCommit lastCommit(List branch) {
		return toRevCommit((ObjectId) branch.get(branch.size() - 1));
	}

	private RevCommit toRevCommit(ObjectId commit) {
		if (commit instanceof RevCommit) {
			return (RevCommit) commit;
		}
		return repository.parseCommit(CommitId.wrap(commit));
	}

	@SneakyThrows
	private RevCommit parentOf(RevWalk walk, List branch) {
		final RevCommit parent = lastCommit(branch).getParent(0);
		try {
			// The parent comes from getParent unparsed; parsing it here lets the next hasParent
			// read its parent list.
			walk.parseBody(parent);
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
		return parent;
	}
}
