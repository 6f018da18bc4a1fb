/*
 * Builds a parent relation between revisions for a push. For each revision in the store, each
 * commit the dependency oracle lists is looked for in the commit lists of every other indexed
 * branch. When a commit is found at position i, offset plus i is turned into a revision of that
 * branch through RevisionStore.findRevision. The results form the revision's parent set, which
 * getParents returns read-only.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefSkip;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitGraph2 {

	@NotNull
	public static CommitGraph2 create(@NotNull RevisionStore revisionStore, @NotNull BranchHistoryIndex historyIndex, @NotNull PushDependencies commitDepsOracle) {
		Map<RefSkip, Set<RefSkip>> result = new HashMap<>();
		for (RefSkip revision : revisionStore.getRevisions()) {
			Set<RefSkip> parents = collectParents(revision, revisionStore, historyIndex, commitDepsOracle);
			result.put(revision, parents);
		}
		return new CommitGraph2(result);
	}

	private final Map<RefSkip, Set<RefSkip>> parents;

	private CommitGraph2(@NotNull Map<RefSkip, Set<RefSkip>> parents) {
		this.parents = parents;
	}

	@NotNull
	private static Set<RefSkip> collectParents(@NotNull RefSkip revision, @NotNull RevisionStore revisionStore, @NotNull BranchHistoryIndex historyIndex, @NotNull PushDependencies commitDepsOracle) {
		Set<RefSkip> result = new HashSet<>();
		for (CommitNode dependency : commitDepsOracle.getDependencies(revision)) {
			// Dependencies that cannot be placed in any other branch, or that map to no stored
			// revision there, are dropped.
			RefSkip parent = resolveParent(dependency, revision, revisionStore, historyIndex);
			if (parent != null) {
				result.add(parent);
			}
		}
		return result;
	}

	@Nullable
	private static RefSkip resolveParent(@NotNull CommitNode dependency, final @NotNull RefSkip childRefSkip, @NotNull RevisionStore revisionStore, @NotNull BranchHistoryIndex historyIndex) {
		final Ref2 childRef = childRefSkip.getRef();
		// The revision's own branch is excluded, so only dependencies found in other branches
		// become parents.
		Set<Ref2> otherBranches = otherBranches(childRef, historyIndex);
		return resolveInBranches(dependency, otherBranches, revisionStore, historyIndex);
	}

	@Nullable
	private static RefSkip resolveInBranches(@NotNull CommitNode dependency, @NotNull Set<Ref2> dependentBranches, @NotNull RevisionStore revisionStore, @NotNull BranchHistoryIndex index) {
		// Branches are tried in HashSet order and the first one that yields a revision wins; a
		// branch that holds the commit but has no stored revision for it does not end the search.
		for (Ref2 dependentBranch : dependentBranches) {
			RefSkip dependentRefSkip = resolveInBranch(dependency, dependentBranch, revisionStore, index);
			if (dependentRefSkip != null) {
				return dependentRefSkip;
			}
		}
		return null;
	}

	@Nullable
	private static RefSkip resolveInBranch(@NotNull CommitNode dependency, @NotNull Ref2 dependentBranch, @NotNull RevisionStore revisionStore, @NotNull BranchHistoryIndex index) {
		List<CommitNode> dependentBranchCommits = index.getCommits(dependentBranch);
		for (int i = 0; i < dependentBranchCommits.size(); i++) {
			CommitNode commit = dependentBranchCommits.get(i);
			if (commit.equals(dependency)) {
				// Turns the list position back into a skip count; for example, offset 2 and
				// position 1 give 3, and findRevision then picks the nearest stored revision at or
				// below 3.
				int revision = index.getOffset(dependentBranch) + i;
				return revisionStore.findRevision(dependentBranch, revision);
			}
		}
		return null;
	}

	@NotNull
	private static Set<Ref2> otherBranches(@NotNull Ref2 ref, @NotNull BranchHistoryIndex historyIndex) {
		HashSet<Ref2> result = new HashSet<>();
		result.addAll(historyIndex.getBranches());
		result.remove(ref);
		return result;
	}

	@NotNull
	public Collection<RefSkip> getParents(@NotNull RefSkip revision) {
		Set<RefSkip> result = parents.get(revision);
		if (result == null) {
			// Revisions that were not in the store when create ran have no entry here and get an
			// empty set.
			return Collections.emptySet();
		}
		return Collections.unmodifiableCollection(result);
	}
}
