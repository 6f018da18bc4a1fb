package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.cursor.EntryIterator;

import java.io.IOException;

import lombok.SneakyThrows;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Iterates the first-parent chain from a commit back to its root commit.
 */
class FirstParentIterator implements EntryIterator<RevCommit> {

    /**
     * Walk which belongs to the commit.
     */
    private RevWalk walk;

    /**
     * The commit which this iterator watches.
     */
    private RevCommit commit;

    /**
     * Watches the commit.
     *
     * @param walk the walk necessary for lazy body loading
     * @param commit the commit
     */
    public FirstParentIterator(RevWalk walk, RevCommit commit)
    {
        this.walk = walk;
        this.commit = commit;
    }

    @Override
    public boolean hasNext()
    {
        // next may only be called while this is true; after the root, commit is null and parseBody
        // receives null.
        return commit != null;
    }

    @Override
    public RevCommit next()
    {
        // Parsing must come before the move, because the parents read by nextParent are filled in
        // by parseBody.
        parseCurrent();

        RevCommit prev = commit;

        commit = nextParent();

        return prev;
    }

    /**
     * Parses body for the current commit if necessary.
     *
     * @throws com.miratra.svngitkit.core.error.GitKitException2 if an I/O error occurs
     */
    @SneakyThrows
    private void parseCurrent()
    {
        try {
            walk.parseBody(commit);
        } catch (IOException e) {
            // I/O failures surface as unchecked GitKitException2, so next declares no checked
            // exception.
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * Retrieves the next parent to inspect or {@code null} if it doesn't exist.
     *
     * @return the next parent to inspect or {@code null} if it doesn't exist
     */
    private RevCommit nextParent()
    {
        // A root commit ends the iteration, so hasNext then returns false.
        if (commit.getParentCount() == 0) {
            return null;
        }

        // Only the first parent is followed, so the other parents of a merge and their side
        // branches never appear.
        return commit.getParent(0);
    }

}
