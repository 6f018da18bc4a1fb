/*
 * Holds the result of a history walk: the commits not yet fetched, newest first, and the commit
 * where the walk met known history, or null if it met none.
 */
package com.miratra.svngitkit.core.internal;

import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitChain {
    private final List<RevCommit> commits;
    private RevCommit stopCommit;

    public CommitChain(@NotNull List<RevCommit> commits, @Nullable RevCommit stopCommit) {
        this.commits = commits;
        this.stopCommit = stopCommit;
    }

    @NotNull
    public List<RevCommit> getCommits() {
        return commits;
    }

    @Nullable
    public RevCommit getStopCommit() {
        return stopCommit;
    }
}
