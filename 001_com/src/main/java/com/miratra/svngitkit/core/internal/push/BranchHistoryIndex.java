/*
 * Holds, for each branch, its list of commits and how many commits from the tip were skipped
 * before that list starts, so list position i stands for skip count offset plus i. Only branches
 * added through setCommits are known; any other branch reads as an empty list with offset 0.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.fetch.Ref2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BranchHistoryIndex {

	private final Map<Ref2, List<CommitNode>> commitsByBranch;
	private final Map<Ref2, Integer> offsetsByBranch;

	public BranchHistoryIndex() {
		commitsByBranch = new HashMap<>();
		offsetsByBranch = new HashMap<>();
	}

	@NotNull
	public Set<Ref2> getBranches() {
		// Returns the map's live key view, not a copy.
		return commitsByBranch.keySet();
	}

	@NotNull
	public List<CommitNode> getCommits(@NotNull Ref2 branch) {
		List<CommitNode> commits = findCommits(branch);
		if (commits == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(commits);
	}

	@Nullable
	public List<CommitNode> findCommits(@NotNull Ref2 branch) {
		List<CommitNode> entry = commitsByBranch.get(branch);
		if (entry == null) {
			return null;
		}
		// Unlike getCommits, this returns the stored list itself, which callers can change.
		return entry;
	}

	public void setCommits(@NotNull Ref2 branch, @NotNull List<CommitNode> commits, int offset) {
		commitsByBranch.put(branch, commits);
		offsetsByBranch.put(branch, offset);
	}

	public int getOffset(@NotNull Ref2 branch) {
		Integer offset = offsetsByBranch.get(branch);
		return offset == null ? 0 : offset;
	}

}
