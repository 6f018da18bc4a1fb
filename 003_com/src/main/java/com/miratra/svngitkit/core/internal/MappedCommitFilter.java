/*
 * A JGit RevFilter that keeps only commits which the store binds to a location whose branch and
 * commit pair can be resolved. isMapped does the check, and include calls it after parsing the
 * commit body.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.commit.CommitId;

import java.io.IOException;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.StopWalkException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class MappedCommitFilter extends RevFilter {

    public static boolean isMapped(final GitContext aContext, final RevCommit aCommit) {
        final RepoBinding binding = aContext.getStore().findBinding(CommitId.of(aCommit));
        if (binding == null) {
            return false;
        }
        final CommitBranchPair pair;
        try {
            pair = aContext.findPair(binding);
        } catch (GitKitException2 e) {
            throw StopWalkException.INSTANCE;
        }
        if (pair == null || pair.getBranch() == null || pair.getCommit() == null) {
            return false;
        }

        return true;
    }

    private final GitContext context;

    public MappedCommitFilter(final GitContext aContext) {
        context = aContext;
    }

    @Override
    @SneakyThrows
    public boolean include(final RevWalk aWalk, final RevCommit aCommit) {
        aWalk.parseBody(aCommit);
        try {
            return isMapped(context, aCommit);
        } catch (GitKitException2 e) {
            // RevFilter.include can only throw IOException, so GitKitException2 is rewrapped, keeping
            // only the message.
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public RevFilter clone() {
        // The instance is shared instead of copied; its only state is the final context.
        return this;
    }

}
