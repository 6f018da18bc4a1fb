/*
 * Computes svn:mergeinfo for a Git commit that is being mapped to SVN. computeMergeInfo starts
 * from the merge info stored for the head commit. For merge commits it adds the info gathered from
 * mapped commits reachable through the non-first parents. It then combines this with the
 * svn:mergeinfo property read from SVN and, while enabled, subtracts what the first parent's
 * history already covers. Range lists of known branches are joined against the revisions recorded
 * for each branch. The head commit, its first-parent ancestors and the repository UUID are looked
 * up lazily and cached per instance.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.internal.util.CommitIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.io.SVNRepository;

public class MergeInfoBuilder {

    /**
     * Joins neighbouring ranges of one range list, reading them in order and keeping the last one
     * open. With revisionNumbers (git mode), two ranges are joined when no recorded revision lies
     * after the end of the first and before the start of the next. The index i only moves forward,
     * so both inputs are read as ascending. Example: ranges 1-5 and 8-10 with revisions 3, 5, 9
     * skip ahead to 9, which is at least 8, giving 1-10; with revisions 5, 7, 9 the 7 keeps them
     * apart.
     */
    public static SVNMergeRangeList mergeRanges(final SVNMergeRangeList ranges, final long[] revisionNumbers) {
        final SVNMergeRange[] rangesList = ranges.getRanges();
        SVNMergeRange last = null;
        int i = 0;
        final List<SVNMergeRange> resultList = new ArrayList<>();
        for (final SVNMergeRange range : rangesList) {
            if (last != null) {
                if (revisionNumbers != null) {
                    // Revisions inside the open range are skipped; once i reaches the end, no
                    // later range is joined in git mode.
                    while (i < revisionNumbers.length && revisionNumbers[i] <= last.getEndRevision()) {
                        i++;
                    }
                }
                boolean merged;
                if (revisionNumbers != null) {
                    // git mode
                    merged = i < revisionNumbers.length && revisionNumbers[i] >= range.getStartRevision();
                } else {
                    // SVN mode, merge all contiguous ranges
                    merged = last.getEndRevision() >= range.getStartRevision();
                }
                // In SVN mode, 1-5 and 5-8 join into 1-8, while 1-5 and 6-8 stay apart. A joined
                // range is always created as inheritable.
                if (merged) {
                    final long startRevision = Math.min(last.getStartRevision(), range.getStartRevision());
                    final long endRevision = Math.max(last.getEndRevision(), range.getEndRevision());
                    last = new SVNMergeRange(startRevision, endRevision, true);
                } else {
                    resultList.add(last);
                    last = range;
                }
            } else {
                last = range;
            }
        }
        // An empty input leaves last null and yields an empty range list.
        if (last != null) {
            resultList.add(last);
        }
        return SVNMergeRangeList.fromCollection(resultList);
    }

    private final GitContext context;
    private final SvnSession session;
    private final Branch branch;
    private final CommitId commitId;
    /**
     * When false, computeMergeInfo skips subtracting the head's first-parent history.
     */
    private boolean enabled = true;
    /**
     * Cache of the first parent's history, filled on first use by getMergedCommits.
     */
    private List ancestors;
    private RevCommit headCommit;
    private String uuid;

    public MergeInfoBuilder(final GitContext aContext, final SvnSession aSession, final Branch aBranch, final CommitId aCommitId) {
        context = aContext;
        session = aSession;
        commitId = aCommitId;
        branch = aBranch;
    }

    public void setEnabled(final boolean aEnabled) {
        enabled = aEnabled;
    }

    @SuppressWarnings({"ReturnOfNull", "ReuseOfLocalVariable"})
    public MergeInfoSnapshot computeMergeInfo() {
        // Without base merge info nothing else is read and null is returned, even if the head's
        // own SVN property holds data.
        MergeInfo mergeInfo = getBaseMergeInfo();
        if (mergeInfo == null) {
            return null;
        }

        final MergeInfo headMergeInfo = getHeadMergeInfo();
        mergeInfo = mergeInfo.combine(headMergeInfo);
        if (isEnabled()) {
            mergeInfo = mergeWithHead(mergeInfo);
        }
        return new MergeInfoSnapshot(mergeInfo);
    }

    /**
     * Returns merge info that includes parent SVN merge info and merge targets merge info, if they exist
     */
    public MergeInfo getBaseMergeInfo() {
        final MergeInfo targetMergeInfo = getTargetMergeInfo();
        final MergeInfo parentMergeInfo = getParentMergeInfo();
        return MergeInfo.union(targetMergeInfo, parentMergeInfo);
    }

    /**
     * Joins the ranges of known branches along the revisions that exist for these branches.
     */
    public MergeInfo resolveMergeInfo(final MergeInfo mergeInfo) {
        if (mergeInfo == null) {
            return null;
        }
        final String ourUUID = session.getUuid();
        // The copy is sorted by path, and its values can be replaced without touching the input
        // map.
        final Map<String, SVNMergeRangeList> entries = new TreeMap<String, SVNMergeRangeList>(mergeInfo.getEntries());

        final BranchSpec branchSpec = session.getConfig().getBranchSpec();
        for (final Map.Entry<String, SVNMergeRangeList> entry : entries.entrySet()) {
            final String path = PathUtils.stripLeadingSlash(entry.getKey());
            // Only paths that PathUtils.isAncestorPath relates to the repository UUID are
            // rewritten; all others are kept as they are.
            if (!PathUtils.isAncestorPath(path, ourUUID, false)) {
                continue;
            }
            final Branch branch = branchSpec.findBranch(PathUtils.join(ourUUID, path));
            if (branch == null) {
                continue;
            }

            // Ranges are joined in git mode against every revision recorded for that branch.
            final long[] revisionNumbers = session.getRevisionsFor(branch.getRefSpec()).getRevisionNumbers();
            entry.setValue(mergeRanges(entry.getValue(), revisionNumbers));
        }
        return new MergeInfo(entries);
    }

    private boolean isEnabled() {
        return enabled;
    }

    @SuppressWarnings("ReturnOfNull")
    private MergeInfo mergeWithHead(final MergeInfo aMerged) {
        if (aMerged == null) {
            return null;
        }
        // Head merge info is built from the first parent's history and resolved like any other
        // merge info.
        final MergeInfo headMergeInfo = computeHeadMergeInfo();
        if (headMergeInfo == null) {
            return aMerged;
        }
        return aMerged.subtract(headMergeInfo);
    }

    private MergeInfo computeHeadMergeInfo() {
        return resolveMergeInfo(collectHeadMergeInfo());
    }

    /**
     * Records the branch and revision of each mapped commit in the history of the first parent.
     */
    private MergeInfo collectHeadMergeInfo() {
        MergeInfoAccumulator mergeInfoAccumulator = new MergeInfoAccumulator(getUuid());
        for (final RevCommit revCommit : (List<RevCommit>) getMergedCommits()) {
            mergeInfoAccumulator = recordMergeInfo(mergeInfoAccumulator, revCommit);
        }
        return mergeInfoAccumulator.build();
    }

    /**
     * Adds the SVN branch name and revision of one commit to the accumulator and returns the same
     * accumulator. Commits without a binding or without a resolvable pair are left out.
     */
    private MergeInfoAccumulator recordMergeInfo(final MergeInfoAccumulator aAccumulator, final RevCommit aCommit) {
        final MergeInfoAccumulator mergeInfoAccumulator = aAccumulator;
        final CommitId aCommitId = Log.trace(CommitId.of(aCommit.getId()));
        final RepoBinding binding = context.getStore().findBinding(aCommitId);
        if (binding == null) {
            return mergeInfoAccumulator;
        }

        final CommitBranchPair pair = context.findPair(binding.getRepoRef(), session.getConfig());
        if (pair == null) {
            return mergeInfoAccumulator;
        }

        mergeInfoAccumulator.record(pair.getBranch().getName(), binding.getRevision());
        return mergeInfoAccumulator;
    }

    private MergeInfo getTargetMergeInfo() {
        // Merge info already stored under the refs for the head commit.
        final MergeInfos mergeInfos = context.getRefs().getMergeInfos(CommitId.ofCommit(getHeadRevCommit()));
        return mergeInfos.getInfo();
    }

    @SuppressWarnings("ReuseOfLocalVariable")
    private MergeInfo getParentMergeInfo() {
        // Only merge commits carry merged history: a head with one parent or none has no parent
        // merge info.
        if (getHeadRevCommit().getParentCount() <= 1) {
            return null;
        }
        final Branch parentBranch = branch;
        if (parentBranch == null) {
            return null;
        }
        final RevCommit[] parents = getHeadParents();
        // Each mapped commit reached through the non-first parents adds its own merge info; the
        // union is then resolved against branch revisions.
        MergeInfo mergeInfo = collectMergeInfo(findMergedCommits(parents));
        mergeInfo = resolveMergeInfo(mergeInfo);
        return mergeInfo;
    }

    private MergeInfo getHeadMergeInfo() {
        final String mergeInfo = getHeadMergeInfoText();
        return MergeInfo.parse(mergeInfo);
    }

    private String getHeadMergeInfoText() {
        final CommitId latestCommit = getLatestCommit();
        if (latestCommit == null) {
            return null;
        }
        return getMergeInfoText(latestCommit);
    }

    /**
     * Reads svn:mergeinfo of the branch directory at the revision bound to the commit. Returns
     * null when the commit has no binding or its pair is unknown.
     */
    @SuppressWarnings("ReturnOfNull")
    private String getMergeInfoText(final CommitId aCommitId) {
        final RepoBinding repoBinding = context.getStore().findBinding(aCommitId);
        if (repoBinding == null) {
            return null;
        }
        final CommitBranchPair pair = context.findPair(repoBinding);
        if (pair == null) {
            return null;
        }

        final String path = pair.getBranch().getName();
        final long revision = repoBinding.getRevision();
        return readMergeInfo(path, revision);
    }

    private CommitId getLatestCommit() {
        // Writes and builds a tree for the head commit and returns that tree's id, which
        // getMergeInfoText then looks up as a binding.
        final CommitId commitId = CommitId.ofCommit(getHeadRevCommit());
        final TreeBuilder treeBuilder = context.writeTree(commitId);
        treeBuilder.build();

        return CommitId.of(treeBuilder.getId());
    }

    @SneakyThrows
    @SuppressWarnings("ReturnOfNull")
    private String readMergeInfo(final String aPath, final long aRev) {
        final SVNProperties properties = new SVNProperties();
        final SVNRepository repo = session.openRepository();
        // The session is closed in the finally block whether getDir succeeds or fails; an
        // SVNException is rethrown wrapped in GitKitException2.
        try {
            // Only the directory's properties are used; its entries go into a list that is
            // discarded.
            repo.getDir(aPath, aRev, properties, new ArrayList<>());
        } catch (final SVNException e) {
            throw GitKitException2.wrap(e);
        } finally {
            repo.closeSession();
        }
        return properties.getStringValue("svn:mergeinfo");
    }

    private RevCommit getFirstParent() {
        // Requires at least one parent; for a root commit the array access would fail.
        return getHeadParents()[0];
    }

    private RevCommit getHeadRevCommit() {
        // Resolved once and reused by every later call.
        if (headCommit == null) {
            headCommit = context.resolveCommit(commitId);
        }
        return headCommit;
    }

    private RevCommit[] getHeadParents() {
        final RevCommit[] parents = getHeadRevCommit().getParents();
        Log.trace(parents);
        return parents;
    }

    private MergeInfo collectMergeInfo(final List aRevCommits) {
        MergeInfo union = null;

        // One MergeHistory for the head is shared across all merged commits. With an empty list
        // the union stays null.
        final MergeHistory mergeHistory = new MergeHistory(context, getHeadRevCommit());
        for (final Object aRevCommit : aRevCommits) {
            final RevCommit commit = (RevCommit) aRevCommit;
            final MergeInfo mergeInfo = computeRangeMergeInfo(mergeHistory, commit);
            union = MergeInfo.union(union, mergeInfo);
        }
        return union;
    }

    private MergeInfo computeRangeMergeInfo(final MergeHistory aMergeHistory, final RevCommit aCommit) {
        final MergeInfo mergeInfo = computeCommitMergeInfo(aMergeHistory, aCommit);
        return resolveMergeInfo(mergeInfo);
    }

    /**
     * Collects the mapped commits reachable from all parents but the first one.
     */
    private List findMergedCommits(final RevCommit[] aStarts) {
        final WalkState walkState = new WalkState(context);
        // With reverseOrder off, the iterator returns only commits the MappedCommitFilter accepts
        // and does not walk below them.
        walkState.setReverseOrder(false);
        walkState.setFilter(new MappedCommitFilter(context));
        try {
            return walkCommits(aStarts, walkState);
        } finally {
            // The walk state is disposed even when walking fails.
            walkState.dispose();
        }
    }

    private List walkCommits(final RevCommit[] aStarts, final WalkState aWalkState) {
        addParentCommits(aStarts, aWalkState);
        return collectWalkedCommits(aWalkState);
    }

    private List collectWalkedCommits(final WalkState aWalkState) {
        final List merged = new ArrayList();
        final CommitIterator iterator = aWalkState.walk();
        while (iterator.hasNext()) {
            final RevCommit commit = (RevCommit) iterator.next();
            // CommitWalkIterator returns null when all the remaining pending commits are rejected.
            if (commit == null) {
                continue;
            }
            // Commits reached along several paths are kept once, in the order they are first seen.
            if (merged.contains(commit)) {
                continue;
            }
            final CommitId commitId = Log.trace(CommitId.of(commit));
            merged.add(context.resolveCommit(commitId));
        }
        return merged;
    }

    private void addParentCommits(final RevCommit[] aStarts, final WalkState aWalkState) {
        // Include all history of merged commits.
        for (int i = 1; i < aStarts.length; i++) {
            aWalkState.addStart(Log.trace(CommitId.of(aStarts[i])));
        }
    }

    private MergeInfo computeCommitMergeInfo(final MergeHistory aMergeHistory, final RevCommit aCommit) {
        // The first parent is not a merged commit.
        if (getFirstParent().getId().equals(aCommit.getId())) {
            return null;
        }
        // History-derived ranges are joined with the svn:mergeinfo property stored for the
        // commit's own mapping.
        return MergeInfo.union(computeMergeInfoFor(aMergeHistory, aCommit), MergeInfo.parse(getMergeInfoText(CommitId.ofCommit(aCommit))));
    }

    private MergeInfo computeMergeInfoFor(final MergeHistory aMergeHistory, final RevCommit aCommit) {
        MergeInfoAccumulator mergeInfoAccumulator = new MergeInfoAccumulator(getUuid());
        // MergeHistory supplies the commits merged by aCommit; each one that has a mapping adds
        // its branch and revision.
        final MergedCommits mergedCommits = aMergeHistory.commitsFor(aCommit);
        for (final Object mergedCommit1 : mergedCommits.getCommits()) {
            final RevCommit mergedCommit = (RevCommit) mergedCommit1;
            mergeInfoAccumulator = recordMergeInfo(mergeInfoAccumulator, mergedCommit);
        }
        return mergeInfoAccumulator.build();
    }

    /**
     * Collects the history of aStart in iteration order and stops after the first commit found in
     * aMergedCommits, which is itself included. The RevWalk is disposed afterwards.
     */
    private List findNewCommits(final RevCommit aStart, final List aMergedCommits) {
        final List newCommits = new ArrayList();
        final RevWalk revWalk = new RevWalk(context.getRepository());
        try {
            final CommitIterator iterator = ExecutableSupport.collectHistory(revWalk, aStart);
            while (iterator.hasNext()) {
                final RevCommit commit = (RevCommit) iterator.next();
                newCommits.add(commit);
                if (aMergedCommits.contains(commit)) {
                    break;
                }
            }
        } finally {
            revWalk.dispose();
        }
        return newCommits;
    }

    private List getMergedCommits() {
        if (ancestors == null) {
            // A root commit has no first parent, so its merged history is empty.
            if (getHeadParents().length >= 1) {
                final RevCommit mergeBase = getFirstParent();
                ancestors = findAncestors(mergeBase);
            } else {
                ancestors = Collections.emptyList();
            }
        }
        return ancestors;
    }

    private List findAncestors(final RevCommit aMergeBase) {
        return ExecutableSupport.collectHistory(context, aMergeBase);
    }

    private String getUuid() {
        // Asked from the session once and cached.
        if (uuid == null) {
            uuid = session.getUuid();
        }
        return uuid;
    }
}
