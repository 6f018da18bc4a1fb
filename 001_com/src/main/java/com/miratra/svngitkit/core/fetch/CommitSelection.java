/*
 * Holds one page of commits, together with the start and end commits, offset, direction, limit and
 * commit map that produced it. The list may hold one entry more than commitCount; that extra entry
 * is how hasMoreCommits reports further commits, and getLastCommit returns it.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommitSelection {

    final List<RevCommit> commits;
    final int commitCount;
    final RevCommit startCommit;
    final RevCommit endCommit;
    final long offset;
    final boolean reversed;
    final long limit;
    final CommitMap context;

    CommitSelection(@NotNull List<RevCommit> commits, int commitCount, @Nullable RevCommit startCommit,
                    @Nullable RevCommit endCommit, long offset, boolean reversed, long limit, CommitMap context) {

        this.offset = offset;
        this.limit = limit;
        this.commitCount = commitCount;
        this.context = context;
        // Copied, then wrapped, so later changes to the caller's list do not reach this selection.
        this.commits = Collections.unmodifiableList(new ArrayList<RevCommit>(commits));
        this.startCommit = startCommit;
        this.endCommit = endCommit;
        this.reversed = reversed;
    }

    /**
     * May only be called when hasMoreCommits is true; with commitCount 10 and 11 entries it
     * returns the 11th.
     */
    @NotNull
    public RevCommit getLastCommit() {
        Log.require(hasMoreCommits());
        return commits.get(commits.size() - 1);
    }

    public boolean hasMoreCommits() {
        return commits.size() > commitCount;
    }

    /**
     * A limit of -1 means no limit was set.
     */
    public boolean hasLimit() {
        return limit != -1;
    }
}
