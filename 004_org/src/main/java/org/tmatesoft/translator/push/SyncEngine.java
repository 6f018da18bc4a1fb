/*
 * Resolves the author, committer, message, time and id of a commit for ContextResolver. forCommit
 * prefers the CommitInfo already attached to the node and reads the repository only when there is
 * none. forCommitId parses the commit with a fresh JGit RevWalk and rethrows any IOException as a
 * GitKitException2.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Resources;

import java.io.IOException;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

public class SyncEngine implements ContextResolver {

    private final GitSvnRepository repository;

    public SyncEngine(GitSvnRepository repository) {
        this.repository = repository;
    }

    @Override
    @NotNull
    public CommitInfo forCommit(CommitNode commit) {
        CommitInfo info = commit.getDiffInfo();
        if (info == null) info = forCommitId(commit.getCommitId());
        return info;
    }

    @Override
    @NotNull
    public CommitInfo forCommitId(CommitId commitId) {
        // A new walk is made on every call, and the finally block receives it on every
        // exit, including failures.
        RevWalk walk = new RevWalk(repository.getRepository());
        try {
            RevCommit commit = walk.parseCommit(commitId.getObjectId());
            PersonIdent author = commit.getAuthorIdent();
            PersonIdent committer = commit.getCommitterIdent();
            String message = commit.getFullMessage();
            // JGit's getCommitTime gives the commit time in seconds since the epoch.
            int timestamp = commit.getCommitTime();
            // The id is taken from the parsed commit rather than from the argument.
            CommitId actualCommitId = CommitId.of(commit.getId());
            return new CommitInfo(author, committer, message, timestamp, actualCommitId);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        } finally {
            Resources.closeQuietly(walk);
        }
    }
}
