/*
 * Builds the per-branch history index with BranchHistoryIndexBuilder, then rebuilds it so that a
 * commit listed under more than one ref stays under only one of them. Refs are added to the result
 * one at a time. Each new ref's commit list is compared with every ref already added; for each
 * shared commit, one side's entry is set to null, and nulls are removed afterwards. Which side
 * loses is decided by rank: tags rank lowest, Ref2.master highest, other branches by the position
 * of the first shared commit, and ties are broken by name.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class OrderedSliceStrategy implements HistoryIndexFactory {
	private final BranchHistoryIndexBuilder delegate;

	public OrderedSliceStrategy(GitSvnRepository repository) {
		delegate = new BranchHistoryIndexBuilder(repository);
	}


	@NotNull
	@Override
	public BranchHistoryIndex buildIndex(@NotNull Collection<Ref2> refs, @NotNull Map<Ref2, Integer> skips) throws GitKitException2 {
		final BranchHistoryIndex history = delegate.buildIndex(refs, skips);
		return reorder(history);
	}

	private BranchHistoryIndex reorder(BranchHistoryIndex srcHistoryIndex) {
		final BranchHistoryIndex result = new BranchHistoryIndex();
		for (Ref2 ref : srcHistoryIndex.getBranches()) {
			final List<CommitNode> commits = srcHistoryIndex.findCommits(ref);
			final int offset = srcHistoryIndex.getOffset(ref);

			for (Ref2 existingRef : result.getBranches()) {
				final List<CommitNode> existingRefCommits = result.findCommits(existingRef);
				final int existingRefOffset = result.getOffset(existingRef);

				resolveConflicts(
						ref, offset, commits,
						existingRef, existingRefOffset, existingRefCommits
				);

				// The existing ref's list obtained from findCommits is edited in place here.
				removeNulls(existingRefCommits);
			}

			removeNulls(commits);

			// The offset is stored unchanged, even though entries may have been removed from
			// commits.
			result.setCommits(ref, commits, offset);
		}

		return result;
	}

	/**
	 * The first match between the two lists decides, once for the whole pair of refs, which ref
	 * gives up shared commits, and that choice is applied to every later match. The break means
	 * each source position clears at most one entry.
	 */
	private void resolveConflicts(Ref2 srcRef, int srcOffset, List<CommitNode> srcRefCommits, Ref2 existingRef, int existingRefOffset, List<CommitNode> existingRefCommits) {
		Boolean shouldDeleteExistingRefCommits = null;

		for (int i = 0; i < srcRefCommits.size(); i++) {
			for (int j = 0; j < existingRefCommits.size(); j++) {
				// Null entries were cleared earlier in this pass and are skipped like non-matching
				// ones.
				if (isOutOfOrder(srcRefCommits, existingRefCommits, i, j)) {
					continue;
				}

				if (shouldDeleteExistingRefCommits == null) {
					// Ranks use the positions of the first shared commit. With two plain branches
					// matching first at i=3 and j=5, the ranks are 3 and 5, so the existing ref
					// keeps the commits and the source entries are cleared.
					shouldDeleteExistingRefCommits = shouldSwap(srcRef, existingRef, i, j);
				}

				if (shouldDeleteExistingRefCommits) {
					clearAt(existingRefCommits, j);
				} else {
					// Entries are set to null instead of removed, so the indices i and j stay
					// valid while both loops run.
					clearAt(srcRefCommits, i);
				}

				break;
			}
		}
	}

	private boolean isOutOfOrder(List<CommitNode> srcRefCommits, List<CommitNode> existingRefCommits, int i, int j) {
		return srcRefCommits.get(i) == null || existingRefCommits.get(j) == null || !srcRefCommits.get(i).equals(existingRefCommits.get(j));
	}

	private void removeNulls(List<CommitNode> srcRefCommits) {
		for (Iterator<CommitNode> iterator = srcRefCommits.iterator(); iterator.hasNext(); ) {
			CommitNode commitNode = iterator.next();

			if (commitNode == null) {
				iterator.remove();
			}
		}
	}

	private void clearAt(List<CommitNode> commits, int i) {
		commits.set(i, null);
	}

	private boolean shouldSwap(Ref2 srcRef, Ref2 existingRef, int srcCommitIndex, int existingCommitIndex) {
		final int srcRank = rank(srcRef, srcCommitIndex);
		final int existingRank = rank(existingRef, existingCommitIndex);

		if (srcRank == existingRank) {
			// On equal ranks the ref whose name sorts first keeps the commits, because a true
			// result clears the existing ref's entries.
			return srcRef.getName().compareTo(existingRef.getName()) < 0;
		}

		return srcRank > existingRank;
	}

	/**
	 * Master's rank of Integer.MAX_VALUE beats any branch position. Two tags both rank -1, so they
	 * always fall through to the name comparison.
	 */
	private int rank(Ref2 ref, int commitIndex) {
		if (ref.isTag()) {
			return -1;
		}

		if (Ref2.master.equals(ref)) {
			return Integer.MAX_VALUE;
		}

		return commitIndex;
	}
}
