/*
 * For each push slice (a ref plus a skip into its indexed commit list), collects the commits the
 * slice needs from outside itself. These are the first parent of the slice's last commit, plus the
 * ancestry behind each merge's non-first parents, walked until it reaches a commit of an indexed
 * branch or one the repository's commit handler already knows. Commits of the slice's own ref are
 * then removed from its set. The union over all slices, minus every commit of any indexed branch,
 * gives the commits that no indexed branch provides.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefSkip;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;

public class PushDependencies {
	/**
	 * Used when dependencies are not computed: every lookup yields an empty collection.
	 */
	public static final PushDependencies EMPTY = new PushDependencies(Collections.<RefSkip, Set<CommitNode>>emptyMap(), Collections.<CommitNode>emptySet());

	/*
	* For each push slice, contains the commits it depends on.
	* */
	private final Map<RefSkip, Set<CommitNode>> dependencies;
	private final Set<CommitNode> allDependencies;

	@NotNull
	public static PushDependencies compute(@NotNull GitSvnRepository repo, @NotNull RevisionStore slices, @NotNull BranchHistoryIndex index) {
		final Map<RefSkip, Set<CommitNode>> dependencies = new HashMap<>();
		// Shared across all slices of one call, so a commit already found in no indexed branch is
		// not searched for again.
		Set<CommitNode> lastIgnored = new HashSet<>();
		Set<CommitNode> allDeps = new HashSet<>();

		for (RefSkip slice : slices.getRevisions()) {
			Log.get().debug("Calculating dependencies for " + slice);

			Set<CommitNode> sliceDeps = collectSlice(repo, slice, slices, index, lastIgnored);
			sliceDeps = dropForSlice(slice, sliceDeps, index);
			dependencies.put(slice, sliceDeps);

			// addAll adds into allDeps and returns the same set.
			allDeps = addAll(allDeps, sliceDeps);
		}
		// What remains are needed commits that no indexed branch provides; PushPlanner treats a
		// non-empty result as possibly blocking.
		allDeps = dropIgnored(allDeps, index);

		return new PushDependencies(dependencies, allDeps);
	}

	public PushDependencies(@NotNull Map<RefSkip, Set<CommitNode>> dependencies, Set<CommitNode> allDependencies) {
		this.dependencies = dependencies;
		this.allDependencies = allDependencies;
	}

	@NotNull
	public Collection<CommitNode> getAll() {
		return Collections.unmodifiableCollection(allDependencies);
	}

	@NotNull
	public Collection<CommitNode> getDependencies(@NotNull RefSkip slice) {
		final Set<CommitNode> found = dependencies.get(slice);
		if (found == null) {
			return Collections.emptySet();
		}

		return Collections.unmodifiableCollection(found);
	}

	@NotNull
	private static Set<CommitNode> dropIgnored(@NotNull Set<CommitNode> allDeps, @NotNull BranchHistoryIndex index) {
		for (Ref2 branch : index.getBranches()) {
			final List<CommitNode> commits = index.getCommits(branch);
			for (CommitNode commit : commits) {
				allDeps.remove(commit);
			}
		}
		return allDeps;
	}

	@NotNull
	private static Set<CommitNode> addAll(@NotNull Set<CommitNode> allDeps, @NotNull Set<CommitNode> sliceDeps) {
		for (CommitNode node : sliceDeps) {
			allDeps.add(node);
		}
		return allDeps;
	}

	@NotNull
	private static Set<CommitNode> dropForSlice(@NotNull RefSkip slice, @NotNull Set<CommitNode> lastIgnored, @NotNull BranchHistoryIndex index) {
		final List<CommitNode> nodes = index.getCommits(slice.getRef());
		for (CommitNode node : nodes) {
			lastIgnored.remove(node);
		}
		return lastIgnored;
	}

	@NotNull
	private static Set<CommitNode> collectSlice(@NotNull GitSvnRepository repo, @NotNull RefSkip slice, @NotNull RevisionStore slices, @NotNull BranchHistoryIndex index, Set<CommitNode> lastIgnored) {
		Set<CommitNode> result = new HashSet<>();

		List<CommitNode> commits = index.getCommits(slice.getRef());
		final RefSkip nextSlice = slices.findNextRevision(slice);
		final int branchOffset = index.getOffset(slice.getRef());
		// With branch offset 10, slice skip 12 and next slice skip 15, indices 2, 3 and 4 are
		// scanned and index 4 is taken as the head. Without a next slice, the scan runs to the end
		// of the list.
		int endIndex = nextSlice == null ? commits.size() : nextSlice.getSkip() - branchOffset;

		if (commits.size() > 0) {
			final int startIndex = slice.getSkip() - branchOffset;
			for (int i = startIndex; i < endIndex; i++) {
				CommitNode current = commits.get(i);
				if (isMergeCommit(current)) {
					result = collectAncestors(result, repo, current, index, lastIgnored);
				}
			}
			result = addHead(result, commits, endIndex - 1);
		}

		return result;
	}

	@NotNull
	private static Set<CommitNode> addHead(@NotNull Set<CommitNode> result, @NotNull List<CommitNode> commits, int endIndex) {
		final CommitNode headCommit = commits.get(endIndex);
		if (headCommit.getParentCount() > 0) {
			// the first parent of the slice's last commit is a dependency as well
			result.add(headCommit.getParent(0));
		}
		return result;
	}

	@NotNull
	private static Set<CommitNode> collectAncestors(@NotNull Set<CommitNode> commitNodes, @NotNull GitSvnRepository repo, @NotNull CommitNode merge, @NotNull BranchHistoryIndex index, Set<CommitNode> lastIgnored) {
		final List<CommitNode> parents = merge.getParents();

		Log.assertTrue(parents.size() > 1);

		final Stack<CommitNode> queue = new Stack<>();

		// Parent 0 is not walked; only the parents at index 1 and above are.
		for (int i = 1; i < parents.size(); i++) {
			queue.push(parents.get(i));
		}

		// The Stack makes the walk depth-first.
		while (queue.size() > 0) {
			CommitNode current = queue.pop();

			// Skipping nodes already collected also keeps the walk from revisiting ancestry shared
			// by several merges.
			if (commitNodes.contains(current)) {
				continue;
			}

			// A commit in an indexed branch is recorded but not expanded, so the walk stops at the
			// branches being pushed.
			if (!isBlocked(index, current, lastIgnored)) {
				if (isRefPresent(repo, current)) {
					continue; // not need to push a node already in repo
				}

				for (CommitNode parent : current.getParents()) {
					queue.push(parent);
				}
			}

			// Reached for blocked commits and for unknown commits outside the branches; commits
			// already in the repository were skipped above and are not recorded.
			commitNodes.add(current);
		}

		return commitNodes;
	}

	/**
	 * Returns true when the commit belongs to any indexed branch. Only negative answers are
	 * cached, so a blocked commit rescans every branch list each time it is met.
	 */
	private static boolean isBlocked(BranchHistoryIndex index, CommitNode current, Set<CommitNode> lastIgnored) {
		// "lastIgnored" remembers commits already found in none of the indexed branches
		if (lastIgnored.contains(current)) {
			return false;
		}

		for (Ref2 branch : index.getBranches()) {
			if (index.getCommits(branch).contains(current)) {
				return true;
			}
		}

		lastIgnored.add(current);
		return false;
	}

	private static boolean isRefPresent(GitSvnRepository repo, CommitNode node) {
		// A non-null node from the commit handler is taken to mean the commit is already present.
		return repo.getCommitHandler().getNode(node.getId()) != null;
	}

	private static boolean isMergeCommit(@NotNull CommitNode current) {
		return current.getParentCount() > 1;
	}
}
