/*
 * Builds a BranchHistoryIndex by walking each branch from its tip back along parent index 0. The
 * walk stops at the first commit the repository's commit handler already knows, or when it runs
 * out of parents. The first N commits of the walk are dropped, where N comes from the skip map (0
 * when absent), and the rest are stored with N as the offset. For example, a skip of 2 over
 * unknown commits A, B and C followed by a known D gives [C] with offset 2.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class BranchHistoryIndexBuilder implements HistoryIndexFactory {

	private final GitSvnRepository repository;
	private final CommitGraph cache;

	public BranchHistoryIndexBuilder(GitSvnRepository repository) {
		this.repository = repository;
		this.cache = new CommitGraph(repository);
	}

	@Override
	@NotNull
	public BranchHistoryIndex buildIndex(@NotNull Collection<Ref2> branches, @NotNull Map<Ref2, Integer> numberOfCommitsToSkipByBranch) throws GitKitException2 {
		BranchHistoryIndex index = new BranchHistoryIndex();

		for (Ref2 branch : branches) {
			Integer i = numberOfCommitsToSkipByBranch.get(branch);
			int numberOfCommitsToSkip = i == null ? 0 : i;

			List<CommitNode> commits = collectCommits(branch, numberOfCommitsToSkip);
			index.setCommits(branch, commits, numberOfCommitsToSkip);
		}

		return index;
	}

	@NotNull
	private List<CommitNode> collectCommits(@NotNull Ref2 branch, int numberOfCommitsToSkip) throws GitKitException2 {
		List<CommitNode> result = new ArrayList<>();

		CommitNode current = cache.resolve(branch);
		if (current == null) {
			// A tip that cannot be resolved yields an empty list, and no skip check is made.
			return Collections.emptyList();
		}
		int numberOfCommitsToSkipRemaining = numberOfCommitsToSkip;
		while (current != null) {
			// The walk stops at the first known commit, so only commits not yet in the repository
			// are listed.
			if (isKnownToRepository(current)) {
				break;
			}

			if (numberOfCommitsToSkipRemaining != 0) {
				// Skip
				numberOfCommitsToSkipRemaining--;
			} else {
				// Store
				result.add(current);
			}

			current = current.getParent(0);
		}

		// Having fewer unknown commits than requested skips is an error; for example, a skip of 3
		// with only two unknown commits leaves 1 and throws.
		if (numberOfCommitsToSkipRemaining > 0) {
			throw new GitKitException2("Can't skip " + numberOfCommitsToSkip + " commits for branch " + branch);
		}

		return result;
	}

	private boolean isKnownToRepository(CommitNode commit) {
		return repository.getCommitHandler().find(commit.getId()) != null;
	}

}
