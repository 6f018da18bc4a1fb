/*
 * When a directory's svn:mergeinfo property changes and merge info is enabled, turns the merged
 * revision ranges into Git commits and adds their ids to children. For each merge source under
 * basePath that maps to a known branch, each revision range becomes a lower and an upper commit
 * through the branch's CommitRange. The upper commit of the newest range becomes that branch's
 * candidate. Candidates are then kept only if head cannot reach them and the commits they add over
 * their merge base with head are covered by the recorded ranges, apart from merge commits and
 * commits that leave the tree unchanged. Candidates that are ancestors of one another are then
 * dropped. One RevWalk serves every step and is disposed in the finally block.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.CommitRange;
import com.miratra.svngitkit.core.internal.RevWalker;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.PathEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class MergeInfoCommits extends AbstractNodeEditor {
	private final String basePath;

	public MergeInfoCommits(EditorContext context, GitSvnRepository repository, FetchState fetchState, String basePath) {
		super(context, repository, fetchState);
		this.basePath = basePath;
	}

	@Override
	public void changeDirProperty(@NotNull String name, SVNPropertyValue value) {
		// Only string values of exactly "svn:mergeinfo" count; a null value adds nothing.
		if (handler.isMergeInfoEnabled() && value != null && value.isString() && "svn:mergeinfo".equals(name)) {
			for (RevCommit mergedCommit : findMergedCommits(value.getString())) {
				children.add(CommitId.of(mergedCommit.toObjectId()));
			}
		}
	}

	@SneakyThrows
	private List<RevCommit> findMergedCommits(String mergeInfoString) {
		Map mergeInfo;
		// Mergeinfo that fails to parse yields no merged commits instead of an error.
		try {
			mergeInfo = SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(mergeInfoString), null);
		} catch (SVNException e) {
			return Collections.emptyList();
		}

		List<RevCommit> mergedCommits = new ArrayList<>();
		// Without a resolved head there is nothing to compare candidates against.
		final CommitId headId = resolveNode();
		if (headId == null) {
			return new ArrayList<>();
		}
		RevWalk revWalk = new RevWalk(repository.getRepository());
		try {
			RevWalker commitWalker = new RevWalker(revWalk);
			RevCommit headCommit = revWalk.lookupCommit(headId.getObjectId());
			final Map<CommitId, List<CommitId>> fromIds = new HashMap<>();
			final Map<CommitId, List<CommitId>> toIds = new HashMap<>();

			boolean canceled = false;
			for (Object mergeInfoEntry1 : mergeInfo.entrySet()) {
				if (canceled) {
					break;
				}
				Map.Entry mergeInfoEntry = (Map.Entry) mergeInfoEntry1;
				String branchName = (String) mergeInfoEntry.getKey();
				SVNMergeRangeList list = (SVNMergeRangeList) mergeInfoEntry.getValue();
				List<CommitId> toCommitIds = new ArrayList<>();
				List<CommitId> fromCommitIds = new ArrayList<>();
				// Mergeinfo keys are absolute; with basePath "repo", the key "/repo/branches/x"
				// becomes "/branches/x". Keys not starting with "/" plus basePath are skipped.
				if (basePath.length() > 0) {
					if (branchName.startsWith("/" + basePath)) {
						branchName = branchName.substring(basePath.length() + 1);
					} else {
						continue;
					}
				}
				// The path is resolved against the root URL, and paths not bound to a known branch
				// are skipped.
				PathEntry entry = repository.findEntry(RepositoryLocation.fromDecodedString(cache.getRootUrl().getDecodedString() + branchName), cache.getRemote());
				if (entry == null) {
					continue;
				}
				CommitRange range = cache.getCommitRange(entry.getBinding().getGitReference());
				long asOfRev = -1;
				CommitId asOfCommit = null;
				for (Object listItem : list.getRanges()) {
					if (canceled) {
						break;
					}
					SVNMergeRange entryRange = (SVNMergeRange) listItem;
					final long rev = entryRange.getEndRevision();
					// With start 10 and end 15, lowerRev is 11, and both lookups search the window
					// 11..15.
					final long lowerRev = entryRange.getStartRevision() + 1;
					final CommitId potentialFromId = range.findUpperCommit(rev, lowerRev);
					final CommitId potentialToId = range.findLowerCommit(lowerRev, rev);
					if (potentialFromId != null && potentialToId != null) {
						// The lower commit is recorded as the range's from end and the upper as
						// its to end; they later serve as the uninteresting and start points of a
						// walk. Ranges missing either end are ignored.
						fromCommitIds.add(potentialToId);
						toCommitIds.add(potentialFromId);
						// The branch's candidate is the upper commit of the range with the highest
						// end revision.
						if (asOfRev < rev) {
							asOfRev = rev;
							asOfCommit = potentialFromId;
						}
					}
				}
				// A branch where no range mapped to commits contributes no candidate.
				if (asOfRev == -1) {
					continue;
				}
				RevCommit commit = revWalk.lookupCommit(asOfCommit.getObjectId());
				toIds.put(CommitId.of(commit), toCommitIds);
				fromIds.put(CommitId.of(commit), fromCommitIds);
				mergedCommits.add(commit);
			}
			// Search ancestors of current node
			List<RevCommit> nodes = new ArrayList<>();
			nodes.addAll(mergedCommits);

			List<RevCommit> nextNodes = new ArrayList<>();
			Set<RevCommit> matches = new HashSet<>();
			// Each pass walks from the remaining candidates in topological order, hiding
			// everything head can reach. The first commit returned is a remaining candidate, which
			// goes into matches and is removed. The loop stops when the walk is empty, so
			// candidates reachable from head never enter matches.
			do {
				commitWalker.reset();
				commitWalker.setFilter(RevFilter.ALL);
				commitWalker.sort(RevSort.TOPO);
				commitWalker.markUninteresting(headCommit);

				for (final RevCommit node : nodes) {
					commitWalker.markStart(node);
				}

				final RevCommit nextCommit = commitWalker.first();
				if (nextCommit == null) {
					break;
				}
				nextNodes.clear();
				// Rebuilds the remaining list without the commit just found.
				for (final RevCommit node : nodes) {
					if (nextCommit.equals(node)) {
						matches.add(nextCommit);
						continue;
					}
					nextNodes.add(node);
				}
				nodes = nextNodes;
				nextNodes = new ArrayList<>();
			} while (nodes.size() > 0);

			// Filter commits that are in a merge
			List<RevCommit> nonAncestorCommits = new ArrayList<>();
			for (RevCommit commit : mergedCommits) {
				if (!matches.contains(commit)) {
					continue;
				}
				// Check if mergebase exists
				commitWalker.reset();
				commitWalker.markStart(commit);
				commitWalker.markStart(headCommit);
				commitWalker.setFilter(RevFilter.MERGE_BASE);

				RevCommit mergeBase = commitWalker.first();
				if (mergeBase == null) {
					continue;
				}

				// commitIdsInDiff starts as every commit reachable from the candidate but not from
				// the merge base.
				revWalk.reset();
				revWalk.setRevFilter(RevFilter.ALL);
				// Walk all commits before this one
				revWalk.markStart(commit);
				revWalk.markUninteresting(revWalk.parseCommit(mergeBase));

				Set<CommitId> commitIdsInDiff = new HashSet<>();
				for (RevCommit c : revWalk) {
					commitIdsInDiff.add(CommitId.of(c));
				}
				CommitId commitId = CommitId.of(commit);
				// Each recorded range removes the commits between its to and from ends, plus the
				// from end itself.
				for (int idx = 0; idx < fromIds.get(commitId).size(); idx++) {
					CommitId fromCommitId = fromIds.get(commitId).get(idx);
					CommitId toCommitId = toIds.get(commitId).get(idx);
					// Remove all commits in this merge range
					revWalk.reset();
					revWalk.markStart(revWalk.lookupCommit(toCommitId.getObjectId()));
					revWalk.markUninteresting(revWalk.parseCommit(fromCommitId.getObjectId()));

					for (RevCommit c : revWalk) {
						commitIdsInDiff.remove(CommitId.of(c));
					}
					commitIdsInDiff.remove(fromCommitId);
				}

				boolean hasOnlyMergeCommits = false;
				// Iterate commits not in merge
				for (Iterator<CommitId> iterator = commitIdsInDiff.iterator(); iterator.hasNext(); ) {
					CommitId commitId1 = iterator.next();
					RevCommit revCommit = repository.findCommit(commitId1);
					if (revCommit == null || revCommit.getParents().length == 0) {
						hasOnlyMergeCommits = true;
						break;
					}
					// Make sure these commits are only merges
					if (revCommit.getParents().length >= 2) {
						iterator.remove();
						continue;
					}
					RevCommit parent = repository.findCommit(CommitId.of(revCommit.getParents()[0]));
					if (parent == null) {
						hasOnlyMergeCommits = true;
						break;
					}
					if (parent.getTree().equals(revCommit.getTree())) {
						iterator.remove();
					}
				}

				// A candidate is kept only if nothing is left outside the recorded ranges.
				if (hasOnlyMergeCommits || commitIdsInDiff.size() > 0) {
					continue;
				}

				// This looks like a merge, add it
				nonAncestorCommits.add(commit);
			}

			final List<RevCommit> results = new ArrayList<>();
			// Drop commits that are an ancestor or descendant of another candidate
			for (RevCommit commit : nonAncestorCommits) {
				boolean isRebased = false;
				for (RevCommit rCommit : nonAncestorCommits) {
					if (commit.equals(rCommit)) {
						continue;
					}
					revWalk.reset();
					revWalk.markStart(commit);
					revWalk.markStart(rCommit);
					revWalk.setRevFilter(RevFilter.MERGE_BASE);
					for (RevCommit mCommit : revWalk) {
						if (commit.toObjectId().equals(mCommit) || rCommit.toObjectId().equals(mCommit)) {
							isRebased = true;
							break;
						}
						revWalk.markUninteresting(revWalk.parseCommit(mCommit));
					}
				}
				if (!isRebased) {
					results.add(commit);
				}
			}
			return results;
		} finally {
			// Releases the walk on every return after it was created.
			revWalk.dispose();
		}
	}
}
