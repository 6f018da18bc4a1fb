/*
 * Turns an svn:mergeinfo directory property into the Git commits it refers to and adds their ids
 * to the inherited children collection. changeDirProperty hands the property text to
 * findMergedCommits. That method maps each merged source path and revision range to commits
 * through the source branch's RefHistory and picks one candidate per source. One RevWalk then
 * checks three things: the candidate is not already in head's history, every content-changing
 * single-parent commit between the candidate and its merge base with head lies inside a merged
 * range, and the candidate is not related by ancestry to another candidate.
 */
package com.miratra.svngitkit.core.internal.editor;

import lombok.SneakyThrows;

import com.miratra.svngitkit.core.internal.RefHistory;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.RefSpec;
import com.miratra.svngitkit.core.internal.CommitBranchPair;
import com.miratra.svngitkit.core.internal.CommitWalkIterable;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.SvnSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class MergeInfoEditor2 extends BaseEditor {
	private final String pathPrefix;


	public MergeInfoEditor2(final WorkspaceEditor workspace, final GitContext context, final SvnSession session, final String pathPrefix) {
		super(workspace, context, session);
		this.pathPrefix = pathPrefix;
	}

	@Override
	public void changeDirProperty(final String name, final SVNPropertyValue value) {
		// Mergeinfo is only acted on while the workspace is active, and property deletions (null
		// value) and binary values are ignored.
		if (workspace.isActive()) {
			if (value != null && value.isString() && "svn:mergeinfo".equals(name)) {
				List commits = findMergedCommits(value.getString());
				for (Object commit1 : commits) {
					RevCommit commit = (RevCommit)commit1;
					children.add(CommitId.fromNonZeroId(commit.toObjectId()));
				}
			}
		}
	}

	// Resolves the merged ranges of the mergeinfo to commits and keeps those
	// whose ranges are fully merged and not already reachable from another result.
	@SneakyThrows
	private List/*<RevCommit>*/ findMergedCommits(final String mergeInfo) {
		Map/*<String, SVNMergeRangeList>*/ mergeInfoMap;
		try {
			// Malformed mergeinfo is not an error for the edit, because a parse failure yields no
			// merged commits. The parsed map has one entry per source path, each holding that
			// path's list of revision ranges.
			mergeInfoMap = SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(mergeInfo), null);
		} catch (SVNException e) {
			return Collections.emptyList();
		}

		List/*<RevCommit>*/ mergedCommits = new ArrayList();
		// Without a head commit there is nothing to compare against, so no merges are reported.
		CommitId head = getHeadId();
		if (head == null) {
			return new ArrayList();
		}
		// Checked JGit exceptions from the walks and parseCommit propagate undeclared through
		// @SneakyThrows, and the finally block disposes this RevWalk on every exit after it is
		// created.
		RevWalk revWalk = new RevWalk(node.getGitRepository());
		try {
			CommitWalkIterable walk = new CommitWalkIterable(revWalk);
			RevCommit headCommit = revWalk.lookupCommit(head.getObjectId());

			// Both maps are keyed by the candidate commit of a source, and index i of both lists
			// belongs to the same merge range. mergedStartRanges holds the findFirstCommit result
			// and mergedEndRanges holds the findLastCommit result.
			Map/*<CommitId, List<CommitId>>*/ mergedStartRanges = new HashMap();
			Map/*<CommitId, List<CommitId>>*/ mergedEndRanges = new HashMap();
			boolean doContinue = true;
			for (Object o : mergeInfoMap.entrySet()) {
				if (!doContinue)
					break;
				Map.Entry entry = (Map.Entry)o;
				String from = (String)entry.getKey();
				SVNMergeRangeList ranges = (SVNMergeRangeList)entry.getValue();

				List/*<CommitId>*/ fromIdList = new ArrayList();
				List/*<CommitId>*/ toIdList = new ArrayList();
				// With a prefix, only sources starting with "/" plus the prefix count, and the
				// prefix is cut off together with its leading slash. For example, prefix "trunk"
				// turns "/trunk/lib" into "/lib", while "/tags/x" is skipped.
				if (pathPrefix.length() > 0) {
					if (from.startsWith("/" + pathPrefix)) {
						from = from.substring(pathPrefix.length() + 1);
					} else {
						continue;
					}
				}
				// The source path is appended to the repository URL to name the SVN location, and
				// sources that no known remote branch maps to are skipped.
				String refName = context.getSvnLocation().getUrl().toString() + from;
				CommitBranchPair sourcePair = node.findRemoteLocation(RefSpec.parseEncoded(refName), context.getSvnLocation());
				if (sourcePair == null) {
					continue;
				}
				final RefHistory sourceHistory = context.getHistory(sourcePair.getBranch().getId());
				long maxEndRevision = -1;
				CommitId candidateStart = null;
				for (Object o1 : ranges.getRanges()) {
					if (!doContinue)
						break;
					SVNMergeRange next = (SVNMergeRange)o1;
					// SVNMergeRange keeps an exclusive start, so rev2 is the first merged revision
					// and rev1 the last. For mergeinfo "5-7" the range holds start 4 and end 7,
					// giving rev2 5 and rev1 7.
					long rev1 = next.getEndRevision();
					long rev2 = next.getStartRevision() + 1;
					CommitId start = sourceHistory.findLastCommit(rev1, rev2);
					CommitId end = sourceHistory.findFirstCommit(rev2, rev1);
					// A range that the source history cannot resolve to commits on both ends is
					// left out of the lists and cannot supply the candidate.
					if (start == null || end == null) {
						continue;
					}
					toIdList.add(end);
					fromIdList.add(start);

					// The candidate for a source is the findLastCommit result of its range with
					// the highest end revision.
					if (maxEndRevision < rev1) {
						maxEndRevision = rev1;
						candidateStart = start;
					}
				}
				// maxEndRevision stays -1 when no range resolved, so the source contributes no
				// candidate.
				if (maxEndRevision == -1) {
					continue;
				}
				RevCommit candidateCommit = revWalk.lookupCommit(candidateStart.getObjectId());

				mergedStartRanges.put(CommitId.fromNonZeroId(candidateCommit), toIdList);
				mergedEndRanges.put(CommitId.fromNonZeroId(candidateCommit), fromIdList);
				mergedCommits.add(candidateCommit);
			}

			// Each pass walks in topological order from all remaining candidates while hiding
			// head's history, and a candidate that comes out first is verified and dropped from
			// the list. Candidates already reachable from head never come out of the walk. The
			// loop ends when the walk yields nothing or every candidate has been verified.
			List/*<RevCommit>*/ inHeadHistory = new ArrayList();
			inHeadHistory.addAll(mergedCommits);
			List/*<RevCommit>*/ notFoundInHeadHistory = new ArrayList();
			Set/*<RevCommit>*/ verifiedCommits = new HashSet();
			do {
				walk.reset();
				walk.setFilter(RevFilter.ALL);
				walk.sort(RevSort.TOPO);
				walk.markUninteresting(headCommit);
				for (Object aInHeadHistory : inHeadHistory) {
					RevCommit commit = (RevCommit)aInHeadHistory;
					walk.markStart(commit);
				}
				RevCommit nextCommit = walk.firstCommit();
				if (nextCommit == null) {
					break;
				}
				notFoundInHeadHistory.clear();
				for (Object aInHeadHistory : inHeadHistory) {
					RevCommit old = (RevCommit)aInHeadHistory;
					if (nextCommit.equals(old)) {
						verifiedCommits.add(nextCommit);
						continue;
					}
					notFoundInHeadHistory.add(old);
				}
				// The candidates not emitted first become the start points of the next pass.
				inHeadHistory = notFoundInHeadHistory;
				notFoundInHeadHistory = new ArrayList();
			} while (inHeadHistory.size() > 0);

			List/*<RevCommit>*/ resultCandidateList = new ArrayList();

			for (Object mergedCommit : mergedCommits) {
				RevCommit candidate = (RevCommit)mergedCommit;
				// Candidates that were never verified, such as those already in head's history,
				// are not reported.
				if (!verifiedCommits.contains(candidate)) {
					continue;
				}
				walk.reset();
				walk.markStart(candidate);
				walk.markStart(headCommit);
				// The merge base of the candidate and head bounds the commits the merge would
				// bring in, and a candidate with no common ancestor is skipped.
				walk.setFilter(RevFilter.MERGE_BASE);
				RevCommit base = walk.firstCommit();
				if (base == null) {
					continue;
				}
				// allCommits collects every commit reachable from the candidate but not from the
				// merge base.
				revWalk.reset();
				revWalk.setRevFilter(RevFilter.ALL);
				revWalk.markStart(candidate);
				revWalk.markUninteresting(revWalk.parseCommit(base));
				Set/*<CommitId>*/ allCommits = new HashSet();
				for (RevCommit commit : revWalk) {
					allCommits.add(CommitId.fromNonZeroId(commit));
				}
				CommitId candidateId = CommitId.fromNonZeroId(candidate);
				// For each merged range, the commits reachable from its findLastCommit end but not
				// from its findFirstCommit end are removed, and then the findFirstCommit commit
				// itself, so the whole range is taken out including both ends.
				for (int i = 0; i < ((List)mergedStartRanges.get(candidateId)).size(); i++) {
					CommitId rangeFirst = (CommitId)((List)mergedStartRanges.get(candidateId)).get(i);
					CommitId rangeLast = (CommitId)((List)mergedEndRanges.get(candidateId)).get(i);
					revWalk.reset();
					revWalk.markStart(revWalk.lookupCommit(rangeLast.getObjectId()));
					revWalk.markUninteresting(revWalk.parseCommit(rangeFirst.getObjectId()));
					for (RevCommit commit : revWalk) {
						allCommits.remove(CommitId.fromNonZeroId(commit));
					}
					allCommits.remove(rangeFirst);
				}
				// Leftover commits that change nothing are dropped: merge commits, and
				// single-parent commits whose tree equals their parent's. A root commit, or one
				// that cannot be parsed, disqualifies the candidate at once.
				boolean canSkip = false;
				Iterator it = allCommits.iterator();
				while (it.hasNext()) {
					CommitId cid = (CommitId)it.next();
					final RevCommit commit = node.parseCommit(cid);
					if (commit == null || commit.getParents().length == 0) {
						canSkip = true;
						break;
					}
					if (commit.getParents().length < 2) {
						RevCommit firstParent = node.parseCommit(CommitId.fromNonZeroId(commit.getParents()[0]));
						if (firstParent == null) {
							canSkip = true;
							break;
						}
						if (firstParent.getTree().equals(commit.getTree())) {
							it.remove();
						}
					} else {
						it.remove();
					}
				}
				if (canSkip) {
					continue;
				}
				// A commit still left changed content outside every merged range, so the candidate
				// is not reported.
				if (allCommits.size() > 0) {
					continue;
				}
				resultCandidateList.add(candidate);
			}
			// A candidate is dropped when, for some other candidate, the merge base of the two is
			// one of them, meaning one is an ancestor of the other. The test compares r against
			// both sides of the pair.
			List/*<RevCommit>*/ result = new ArrayList();
			for (Object item : resultCandidateList) {
				RevCommit r = (RevCommit)item;
				boolean skip = false;
				for (Object candidate1 : resultCandidateList) {
					RevCommit candidate2 = (RevCommit)candidate1;
					if (r.equals(candidate2)) {
						continue;
					}
					revWalk.reset();
					revWalk.markStart(r);
					revWalk.markStart(candidate2);
					revWalk.setRevFilter(RevFilter.MERGE_BASE);
					for (RevCommit commit : revWalk) {
						if (r.toObjectId().equals(commit) || candidate2.toObjectId().equals(commit)) {
							skip = true;
							break;
						} else {
							revWalk.markUninteresting(revWalk.parseCommit(commit));
						}
					}
				}
				if (skip) {
					continue;
				}
				result.add(r);
			}
			return result;
		} finally {
			revWalk.dispose();
		}
	}
}
