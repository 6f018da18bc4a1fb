/*
 * Walks a commit history along first parents only, from a given start commit, and hands out each
 * commit that has no repository binding. When advance reaches a commit that does have one, it
 * gives the binding and the commit to the owning CommitWalker and reports the end of the walk, so
 * the bound commit itself is never returned. hasNext looks ahead and caches that commit in
 * currentCommit, and next consumes it, so hasNext may be called any number of times between next
 * calls.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.error.GitKitException2;
import java.util.Iterator;

import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitIterator implements Iterator
{
    private final CommitWalker owner;
    private final GitContext repository;

    private RevCommit currentCommit;
    private RevCommit pendingCommit;

    public static final Iterator<RevCommit> EMPTY_ITERATOR = new EmptyCommitIterator();

    public CommitIterator(CommitWalker owner, GitContext repository, RevCommit pendingCommit)
    {
        this.owner = owner;
        this.repository = repository;
        this.currentCommit = null;
        this.pendingCommit = pendingCommit;
    }

    @Override
    public boolean hasNext()
    {
        RevCommit commit = advance();
        return commit != null;
    }

    /**
     * Returns the looked-ahead commit and clears the cache so the following call advances; it
     * returns null once the walk has reached a bound commit or the root.
     */
    public RevCommit takeCommit()
    {
        RevCommit commit = advance();
        if (commit != null)
            currentCommit = null;
        return commit;
    }

    /**
     * pendingCommit always holds the commit to inspect next and is parsed from the first parent
     * before the current commit is checked. If that parse fails, the lookahead is dropped and the
     * exception propagates.
     */
    private RevCommit advance()
    {
        if (currentCommit != null)
            return currentCommit;
        if (pendingCommit == null)
            return null;
        currentCommit = pendingCommit;
        RevCommit parent = null;
        if (pendingCommit.getParentCount() != 0)
            parent = pendingCommit.getParent(0);
        if (parent != null) {
            try {
                pendingCommit = this.repository.parseCommit(CommitId.fromNonZeroId(parent));
            } catch (GitKitException2 e) {
                currentCommit = null;
                throw e;
            }
        } else {
            pendingCommit = null;
        }

        // A bound commit ends this walk: it is passed to the owner instead of being returned, and
        // the null return makes hasNext report false. pendingCommit still holds its parent.
        final RepoBinding metadata = this.repository.getObjectResolver().findBinding(CommitId.fromNonZeroId(currentCommit));
        if (metadata != null) {
            owner.setMetadata(metadata);
            owner.setCommit(currentCommit);
            currentCommit = null;
            return null;
        }
        return currentCommit;
    }

    @Override
    public RevCommit next()
    {
        return takeCommit();
    }
}
