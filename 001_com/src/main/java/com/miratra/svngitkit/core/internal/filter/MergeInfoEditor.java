/*
 * Turns an svn:mergeinfo property on a branch into extra merge parents. When merge info is
 * enabled, changeDirProperty records the branch head as headCommit. It then parses the property
 * and, for each source path under the prefix, takes the newest commit in the merged revision
 * ranges. Those commits are kept only if they are not reachable from the head, if their history
 * down to the local ancestry lies wholly in the merged ranges, and if no other kept commit reaches
 * them. The commits that survive are appended to the inherited children list.
 */
package com.miratra.svngitkit.core.internal.filter;

import lombok.SneakyThrows;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.ChangedPath;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.CommitRange;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.PathEntry;
import com.miratra.svngitkit.core.internal.RevisionEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class MergeInfoEditor extends AbstractNodeEditor {
	private final String prefix;

	private CommitId headCommit;

	public MergeInfoEditor(EditorContext treeEditor, GitSvnRepository session, FetchState state, String prefix) {
		super(treeEditor, session, state);

		this.prefix = prefix;
	}

	@Override
	public void addBranch(@NotNull BranchBinding branch,
						  @Nullable String parentPath, long parentIndex) {
		// Adding a branch starts with no existing node; only the copy source is resolved.
		reset();

		this.node = null;
		this.copySource = resolveCopySource(editor, branch);
	}

	@Override
	public void openBranch(@NotNull BranchBinding branch,
						   long baseRevision) {
		reset();

		// An existing node is looked up only when the branch path was not added or replaced in
		// this revision.
		this.node = isPlainPath(editor, branch) ? findNode(branch) : null;
		this.copySource = resolveCopySource(editor, branch);
	}

	@Override
	public void changeDirProperty(@NotNull String name, SVNPropertyValue value) {
		if (!handler.isMergeInfoEnabled()) {
			return;
		}

		if (value == null ||
				!value.isString() ||
				!SVNProperty.MERGE_INFO.equals(name)) {
			return;
		}

		// headCommit has to be set here because collectMergedCommits reads it to stop the walk.
		headCommit = resolveNode();
		if (headCommit == null) {
			return;
		}

		processMergeInfo(value.getString(), repository, cache);
	}

	@SneakyThrows
	protected void processMergeInfo(String mergeInfoRaw, GitSvnRepository session, FetchState context) {
		// Unparseable merge info is ignored and adds no parents.
		Map<String, SVNMergeRangeList> sourceNodes;
		try {
			StringBuffer buffer = new StringBuffer(mergeInfoRaw);
			sourceNodes = SVNMergeInfoUtil.parseMergeInfo(buffer, null);
		} catch (SVNException e) {
			return;
		}

		CommitId source = resolveNode();
		if (source == null) {
			return;
		}
		RevWalk every = new RevWalk(session.getRepository());
		try {
			RevCommit sourceCommit = CommitBuilders.parseCommit(every, source.getObjectId());
			Map<CommitId, List<CommitId>> mergeRevisions = new HashMap<>();
			Map<CommitId, List<CommitId>> mergeRanges = new HashMap<>();
			Set<CommitId> mergeSources = new HashSet<>();

			// mergeSources collects every commit covered by any merged range; the two maps are
			// filled but not read again here.
			List<RevCommit> revCommits = collectRangeCommits(session, context, sourceNodes, every, mergeRevisions, mergeRanges, mergeSources);

			List<RevCommit> mergeCommits = new ArrayList<>();
			collectMergedCommits(every, revCommits, mergeCommits);

			List<RevCommit> topLevelCommits = mergeCommits;
			List<RevCommit> noFilterCommits = new ArrayList<>();

			List<RevCommit> localCommits = CommitBuilders.listAncestors(session, sourceCommit);
			HashSet<AnyObjectId> localIds = new HashSet<>();
			for (RevCommit localCommit : localCommits) {
				localIds.add(localCommit.getId());
			}
			// Walks each candidate's ancestors, in the order listAncestors returns them, until one
			// is also an ancestor of the source. If any commit before that point lies outside the
			// merged ranges, the merge was partial and the candidate is dropped.
			for (RevCommit mergeCommit : topLevelCommits) {
				List<RevCommit> commits = CommitBuilders.listAncestors(session, mergeCommit);

				boolean filtered = false;
				boolean branching = false;
				for (RevCommit commit : commits) {
					if (localIds.contains(commit.getId())) {
						branching = true;
					}
					if (branching) {
						break;
					}

					CommitId commitId = CommitId.ofNonZero(commit);
					if (!mergeSources.contains(commitId)) {
						filtered = true;
						break;
					}
				}

				if (!filtered) {
					noFilterCommits.add(mergeCommit);
				}
			}

			List<RevCommit> filtered = new ArrayList<>();
			removeRedundant(every, noFilterCommits, filtered);

			for (RevCommit parent : filtered) {
				children.add(CommitId.ofNonZero(parent.toObjectId()));
			}
		} finally {
			every.dispose();
		}
	}

	/**
	 * Returns true when the branch path is missing from the changed paths, or is changed without
	 * being added or replaced.
	 */
	private boolean isPlainPath(RevisionEntry repositoryView, BranchBinding branch) {
		ChangedPath changeTrack = repositoryView
				.getChangedPaths().get(branch.getSvnPattern());

		boolean mixedPath;
		if (changeTrack == null) {
			mixedPath = true;
		} else {
			mixedPath = !changeTrack.isAdded() && !changeTrack.isReplaced();
		}
		return mixedPath;
	}

	@SneakyThrows
	private void removeRedundant(RevWalk revWalk, List<RevCommit> noFilterHits, List<RevCommit> filteredHits) {
		for (RevCommit hit : noFilterHits) {
			hit.reset();
		}

		for (RevCommit hit : noFilterHits) {
			boolean redundant = false;
			for (RevCommit otherHit : noFilterHits) {
				if (hit.equals(otherHit)) {
					continue;
				}

				revWalk.reset();
				revWalk.markStart(otherHit);
				revWalk.setRevFilter(RevFilter.ALL);
				for (RevCommit revCommit : revWalk) {
					if (hit.toObjectId().equals(revCommit)) {
						redundant = true;
						break;
					}
					revWalk.markUninteresting(revWalk.parseCommit(revCommit));
				}
			}

			if (redundant) {
				continue;
			}

			filteredHits.add(hit);
		}
	}

	@SneakyThrows
	private void collectMergedCommits(RevWalk every, List<RevCommit> revCommits, List<RevCommit> mergeCommits) {
		every.reset();
		every.setRevFilter(RevFilter.ALL);
		every.sort(RevSort.TOPO);

		for (RevCommit revCommit : revCommits) {
			revCommit.reset();
			every.markStart(revCommit);
		}

		every.markUninteresting(every.parseCommit(headCommit.getObjectId()));
		for (RevCommit localCommit : every) {
			every.markUninteresting(every.parseCommit(localCommit));

			if (revCommits.contains(localCommit)) {
				mergeCommits.add(localCommit);
			}
		}
	}

	private List<RevCommit> collectRangeCommits(GitSvnRepository session, FetchState context, Map<?, ?> sourceNodes, RevWalk every, Map<CommitId, List<CommitId>> sourceRevisions, Map<CommitId, List<CommitId>> sourceIndices, Set<CommitId> receivedCommits) {
		final ArrayList<RevCommit> mergeCommits = new ArrayList<>();

		for (Map.Entry<?, ?> sourceNode : sourceNodes.entrySet()) {
			addRangeCommits(session, context, every, sourceRevisions, sourceIndices, mergeCommits, (String) sourceNode.getKey(), (SVNMergeRangeList) sourceNode.getValue(), receivedCommits);
		}

		return mergeCommits;
	}

	private void addRangeCommits(GitSvnRepository session, FetchState context, RevWalk every, Map<CommitId, List<CommitId>> sourceRevisions, Map<CommitId, List<CommitId>> sourceIndices, List<RevCommit> mergeCommits, String source, SVNMergeRangeList revRanges, Set<CommitId> receivedCommits) {
		List<CommitId> sources = new ArrayList<>();
		List<CommitId> targets = new ArrayList<>();

		// With a prefix, only sources under it count, and the prefix is stripped: for the prefix
		// "svn", "/svn/trunk" becomes "/trunk".
		if (prefix.length() > 0) {
			if (!source.startsWith("/" + prefix)) {
				return;
			}
			source = source.substring(prefix.length() + 1);
		}

		RepositoryLocation place = RepositoryLocation.fromDecodedString(context.getRootUrl().getDecodedString() + source);
		PathEntry info = session.findEntry(place, context.getRemote());
		if (info == null) {
			return;
		}

		CommitRange location = context.getCommitRange(info.getBinding().getGitReference());
		long latestMergeRevision = -1;
		CommitId latestMergeCommit = null;
		for (SVNMergeRange revRange : revRanges.getRanges()) {
			// The bounds are swapped and the start is shifted up by one; for a range with start 10
			// and end 15 this gives startRevision 15 and endRevision 11.
			long startRevision = revRange.getEndRevision();
			long endRevision = revRange.getStartRevision() + 1;

			CommitId targetCommit = location.getLatestCommit(startRevision, endRevision);
			CommitId sourceCommit = location.getEarliestCommit(endRevision, startRevision);
			receivedCommits.addAll(location.getCommits(endRevision, startRevision));

			if (targetCommit == null || sourceCommit == null) {
				continue;
			}
			sources.add(sourceCommit);
			targets.add(targetCommit);

			// Of all resolved ranges, only the commit for the highest revision becomes the
			// candidate for this source path.
			if (latestMergeRevision < startRevision) {
				latestMergeRevision = startRevision;
				latestMergeCommit = targetCommit;
			}
		}

		if (latestMergeRevision == -1) {
			return;
		}

		RevCommit revCommit = every.lookupCommit(latestMergeCommit.getObjectId());
		sourceIndices.put(CommitId.ofNonZero(revCommit), targets);
		sourceRevisions.put(CommitId.ofNonZero(revCommit), sources);

		mergeCommits.add(revCommit);
	}

}
