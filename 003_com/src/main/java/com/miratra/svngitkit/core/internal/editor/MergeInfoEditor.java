/*
 * Turns an svn:mergeinfo directory property into Git commits to be recorded as merged into the
 * current target. The property is parsed, each source path inside the path prefix is mapped to a
 * remote branch, and its revision ranges become commit ids through that branch's RefHistory. The
 * newest end commit of each source is kept if the target head cannot reach it and its parent list
 * passes a check against the head and the recorded ids. Of those, only commits that no other kept
 * commit reaches are added to the inherited children collection. changeDirProperty must set
 * targetHead before the walk runs.
 */
package com.miratra.svngitkit.core.internal.editor;

import lombok.SneakyThrows;

import com.miratra.svngitkit.core.internal.RefHistory;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.RefSpec;
import com.miratra.svngitkit.core.internal.CommitBranchPair;
import com.miratra.svngitkit.core.internal.CommitInfo2;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.FileChange;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.SvnSession;

import java.util.ArrayList;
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

public class MergeInfoEditor extends BaseEditor {
    /**
     * Repository path prefix stripped from mergeinfo source paths; when empty, paths are used
     * whole.
     */
    private final String pathPrefix;

    /**
     * Set by changeDirProperty and read by collectReachableCommits to exclude commits the target
     * already has.
     */
    private CommitId targetHead;

    public MergeInfoEditor(WorkspaceEditor workspace, GitContext context, SvnSession session, String pathPrefix) {
        super(workspace, context, session);
        this.pathPrefix = pathPrefix;
    }

    @Override
    public void openTarget(Branch branch, String path, long revisionNumber) {
        // This overload never resolves a target; only source is set, from the inherited repository
        // value.
        resetState();
        target = null;
        source = resolveSource(repository, branch);
    }

    @Override
    public void openTarget(Branch branch, long revisionNumber) {
        resetState();
        // The target is resolved only when the branch path was not added or replaced in this
        // commit; otherwise it stays null.
        target = shouldTrackNode(repository, branch)
                ? resolveTarget(branch)
                : null;
        source = resolveSource(repository, branch);
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
        // Skips when the workspace is inactive, when the property is deleted (null value), when
        // the value is binary, and for every property other than svn:mergeinfo.
        if (!workspace.isActive() || value == null || !value.isString() || !"svn:mergeinfo".equals(name)) {
            return;
        }

        // Stored in the field first, because collectReachableCommits reads targetHead rather than
        // the id recordMergeInfo looks up itself.
        targetHead = findHeadCommitId();
        if (targetHead == null) {
            return;
        }

        // Passes the inherited node and context values as the two parameters of recordMergeInfo.
        recordMergeInfo(value.getString(), node, context);
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from the walk propagate without a throws
     * clause.
     */
    @SneakyThrows
    protected void recordMergeInfo(String svnMergeInfo, GitContext context, SvnSession session) {
        Map mergeInfo;
        try {
            // Yields a map from source path to SVNMergeRangeList; text that fails to parse is
            // ignored and records nothing.
            mergeInfo = SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(svnMergeInfo), null);
        } catch (SVNException e) {
            // Invalid merge info.
            return;
        }

        CommitId headRemoteCommitId = findHeadCommitId();
        if (headRemoteCommitId == null) {
            return;
        }

        // One walk is shared by every helper below and disposed in the finally block.
        RevWalk walk = new RevWalk(context.getRepository());
        try {
            RevCommit headRemoteCommit = ExecutableSupport.parseCommitSafe(walk, headRemoteCommitId.getObjectId());

            // Both maps are keyed by each source's chosen end commit and hold the start and end
            // commits of all its resolved ranges.
            final Map<CommitId, List<CommitId>> commitIdToSourceRange = new HashMap<CommitId, List<CommitId>>();
            final Map<CommitId, List<CommitId>> commitIdToFinalRange = new HashMap<CommitId, List<CommitId>>();
            // Filled with every commit id RefHistory reports inside any merged range, including
            // ranges whose ends do not resolve.
            final Set<CommitId> recordedCommitIds = new HashSet<CommitId>();

            final List<RevCommit> mergeSources = resolveMergeSources(context, session, mergeInfo, walk, commitIdToSourceRange, commitIdToFinalRange, recordedCommitIds);

            final List<RevCommit> mergedCommits = new ArrayList<RevCommit>();
            // Leaves only the per-source end commits that the target head cannot reach, in
            // topological order.
            collectReachableCommits(walk, mergeSources, mergedCommits);

            final List<RevCommit> mergedAndMissingCommits = new ArrayList<RevCommit>();
            final List<RevCommit> headCommits = ExecutableSupport.listCommits(context, headRemoteCommit);
            for (RevCommit mergedCommit : mergedCommits) {
                List<RevCommit> parents = ExecutableSupport.listCommits(context, mergedCommit);

                boolean hasStopParent = false;
                boolean hasAllParents = true;

                // Parents are checked in order: one matching a head commit accepts the commit at
                // once, while an unrecorded parent met first rejects it; e.g. parents [p1, p2]
                // with p1 recorded and p2 among the head commits is kept, but p1 unrecorded is
                // dropped. An empty parent list keeps the commit.
                for (RevCommit parent : parents) {
                    for (RevCommit commit : headCommits) {
                        if (parent.getId().equals(commit.getId())) {
                            hasStopParent = true;
                            break;
                        }
                    }
                    if (hasStopParent) {
                        break;
                    }

                    if (!recordedCommitIds.contains(CommitId.fromNonZeroId(parent))) {
                        hasAllParents = false;
                        break;
                    }
                }

                if (hasAllParents) {
                    mergedAndMissingCommits.add(mergedCommit);
                }
            }

            final List<RevCommit> mergedAndMissingLeafCommits = new ArrayList<RevCommit>();
            // Of the kept commits, only those no other kept commit reaches are added as children.
            filterLeafCommits(walk, mergedAndMissingCommits, mergedAndMissingLeafCommits);

            for (RevCommit mergedAndMissingLeafCommit : mergedAndMissingLeafCommits) {
                children.add(CommitId.fromNonZeroId(mergedAndMissingLeafCommit.toObjectId()));
            }
        } finally {
            walk.dispose();
        }
    }

    /**
     * A path with no change in the commit, or one changed without being added or replaced, is
     * tracked; a freshly added or replaced branch path is not.
     */
    private boolean shouldTrackNode(CommitInfo2 commit, Branch nodeToTrack) {
        FileChange nodeChange = commit.getContext().getChange(nodeToTrack.getSvnPath());
        return nodeChange == null || !nodeChange.isAdded() && !nodeChange.isReplaced();
    }

    @SneakyThrows
    private void filterLeafCommits(RevWalk walk, List<RevCommit> commits, List<RevCommit> result) {
        for (RevCommit commit : commits) {
            // Clears flags left on these commits by earlier walks so the walks below start fresh.
            commit.reset();
        }

        for (RevCommit commit : commits) {
            boolean isTip = false;
            for (RevCommit otherCommit : commits) {
                if (commit.equals(otherCommit)) {
                    continue;
                }

                walk.reset();
                walk.markStart(otherCommit);
                walk.setRevFilter(RevFilter.ALL);
                for (Iterator<RevCommit> i = walk.iterator(); i.hasNext(); ) {
                    final RevCommit c = i.next();
                    if (commit.toObjectId().equals(c)) {
                        isTip = true;
                        break;
                    } else {
                        // Each visited commit is marked uninteresting as it is returned.
                        walk.markUninteresting(walk.parseCommit(c));
                    }
                }
            }
            if (!isTip) {
                result.add(commit);
            }
        }
    }

    @SneakyThrows
    private void collectReachableCommits(RevWalk walk, List<RevCommit> start, List<RevCommit> result) {
        walk.reset();
        walk.setRevFilter(RevFilter.ALL);
        walk.sort(RevSort.TOPO);

        for (RevCommit commit : start) {
            commit.reset();
            walk.markStart(commit);
        }

        // The target branch head.
        walk.markUninteresting(walk.parseCommit(targetHead.getObjectId()));

        for (Iterator<RevCommit> it = walk.iterator(); it.hasNext(); ) {
            final RevCommit commit = it.next();
            walk.markUninteresting(walk.parseCommit(commit));

            if (start.contains(commit)) {
                result.add(commit);
            }
        }
    }

    private List<RevCommit> resolveMergeSources(GitContext context,
                                                SvnSession session,
                                                Map mergeInfo,
                                                RevWalk walk,
                                                Map<CommitId, List<CommitId>> commitIdToSourceRange,
                                                Map<CommitId, List<CommitId>> commitIdToFinalRange,
                                                Set<CommitId> recordedCommitIds) {
        final List<RevCommit> result = new ArrayList<RevCommit>();

        for (Object o : mergeInfo.entrySet()) {
            Map.Entry path2RangeList = (Map.Entry) o;
            final String repositoryRelativePath = (String) path2RangeList.getKey();
            final SVNMergeRangeList rangeList = (SVNMergeRangeList) path2RangeList.getValue();

            resolveMergeRange(context, session, walk, commitIdToSourceRange, commitIdToFinalRange, result, repositoryRelativePath, rangeList, recordedCommitIds);
        }

        return result;
    }

    private void resolveMergeRange(GitContext context,
                                   SvnSession session,
                                   RevWalk walk,
                                   Map<CommitId, List<CommitId>> commitIdToSourceRange,
                                   Map<CommitId, List<CommitId>> commitIdToFinalRange,
                                   List<RevCommit> result,
                                   String repositoryRelativePath,
                                   SVNMergeRangeList rangeList,
                                   Set<CommitId> recordedCommitIds) {
        final List<CommitId> sourceRanges = new ArrayList<CommitId>();
        final List<CommitId> finalRanges = new ArrayList<CommitId>();

        final String mergeSourcePath;
        // E.g. prefix "repo" and key "/repo/branches/b" pass the check and substring(5) gives
        // "/branches/b"; keys not starting with "/" plus the prefix are skipped.
        if (pathPrefix.length() > 0) {
            if (!repositoryRelativePath.startsWith('/' + pathPrefix)) {
                // Merge source lies outside the path prefix.
                return;
            }
            mergeSourcePath = repositoryRelativePath.substring(pathPrefix.length() + 1);
        } else {
            mergeSourcePath = repositoryRelativePath;
        }

        // The session URL plus the source path names the branch; an unknown location skips this
        // source.
        final CommitBranchPair sourceCommitBranch = context.findRemoteLocation(RefSpec.parseEncoded(session.getConfig().getUrl().toString() + mergeSourcePath), session.getConfig());
        if (sourceCommitBranch == null) {
            return;
        }

        final RefHistory history = session.getHistory(sourceCommitBranch.getBranch().toRefSpec());

        long maxStartRev = -1;
        CommitId maxFinalRev = null;
        for (Object o2 : rangeList.getRanges()) {
            final SVNMergeRange range = (SVNMergeRange) o2;
            long finalRev = range.getEndRevision();
            // SVNMergeRange start is exclusive, so start 5 and end 8 cover revisions 6 to 8.
            long startRev = range.getStartRevision() + 1;

            // A range whose start or end commit cannot be found still adds its ids to
            // recordedCommitIds but is otherwise skipped.
            final CommitId finalBranchCommitId = history.findEndCommit(finalRev, startRev);
            final CommitId startBranchCommitId = history.findStartCommit(startRev, finalRev);
            recordedCommitIds.addAll(history.collectCommitIds(startRev, finalRev));

            if (finalBranchCommitId == null || startBranchCommitId == null) {
                continue;
            }

            sourceRanges.add(startBranchCommitId);
            finalRanges.add(finalBranchCommitId);

            // maxStartRev holds the largest end revision seen so far and maxFinalRev its end
            // commit; e.g. ranges ending at 8 and 12 pick the end commit for 12.
            if (maxStartRev < finalRev) {
                maxStartRev = finalRev;
                maxFinalRev = finalBranchCommitId;
            }
        }
        // No resolved range means this source adds nothing.
        if (maxStartRev == -1) {
            return;
        }

        // lookupCommit gives an unparsed handle; the later walk parses it when marked as a start.
        final RevCommit finalBranchCommit = walk.lookupCommit(maxFinalRev.getObjectId());
        commitIdToFinalRange.put(CommitId.fromNonZeroId(finalBranchCommit), finalRanges);
        commitIdToSourceRange.put(CommitId.fromNonZeroId(finalBranchCommit), sourceRanges);
        result.add(finalBranchCommit);
    }
}
