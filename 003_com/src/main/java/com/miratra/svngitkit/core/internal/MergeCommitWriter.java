/*
 * Builds a merge from copies of commits rewired onto SVN commits, runs a ConflictMerger over them
 * and returns the tree id of the HEAD that results. The i-th SVN commit and the i-th archive
 * commit belong together, so both lists must have the same length. For SVN commits S1, S2 and
 * archive commits A1, A2, the merger gets three commits: a copy of theirs with parents S1 and S2,
 * a copy of A1 on S1, and a copy of A2 on S2.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.ConflictMerger;
import com.miratra.svngitkit.core.commit.RefSpec2;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

public class MergeCommitWriter {

    @SneakyThrows
    public static CommitId writeMergedTree(final GitContext context, final RevCommit theirs, final List svnCommitIds, final List archiveCommits, final ConflictMerger conflictMerger) {
        return write(context, theirs, svnCommitIds, archiveCommits, conflictMerger);
    }

    public static CommitId write(final GitContext context, final RevCommit theirs, final List svnCommitIds, final List archiveCommits, final ConflictMerger conflictMerger) {
        Log.checkEquals(svnCommitIds.size(), archiveCommits.size());
        final int size = svnCommitIds.size();

        // The SVN commits become the parents of a copy of their commit.
        final ObjectId[] detachedParentsFromTheirsCommit = new ObjectId[size];
        final List commits = new ArrayList();
        for (int i = 0; i < detachedParentsFromTheirsCommit.length; i++) {
            detachedParentsFromTheirsCommit[i] = ((CommitId) svnCommitIds.get(i)).getObjectId();
        }
        final CommitBuilder commitBuilder = ExecutableSupport.toCommitBuilder(theirs);
        commitBuilder.setParentIds(detachedParentsFromTheirsCommit);

        // Temporary commit with an empty message, passed to conflictMerger.merge().
        commitBuilder.setMessage("");
        commits.add(context.writeCommit(commitBuilder));

        // Each archive commit is copied onto the matching SVN commit.
        for (int i = 0; i < size; i++) {
            final RevCommit theirsRevCommit = context.parseCommit((CommitId) archiveCommits.get(i));
            final CommitBuilder commitBuilder2 = ExecutableSupport.toCommitBuilder(theirsRevCommit);
            commitBuilder2.setParentId(detachedParentsFromTheirsCommit[i]);
            commits.add(context.writeCommit(commitBuilder2));
        }

        if (commits.size() == 0) {
            throw new GitKitException2("Empty commits list");
        }
        conflictMerger.merge(context, commits);

        // The merger is expected to leave its outcome at HEAD; only that commit's tree is
        // returned, wrapped as a CommitId.
        final CommitId resultId = context.resolveRef(RefSpec2.HEAD);
        if (resultId == null) {
            throw new GitKitException2("Cannot resolve merge: cannot resolve HEAD commit");
        }
        return CommitId.of(context.parseCommit(resultId).getTree().getId());
    }
}
