/*
 * Forwards every commit to a wrapped handler unchanged, then reports a completion percentage to a
 * listener, or to a no-op listener when none is given. Progress combines a count of repositories
 * seen so far with a position in time inside the current repository's share.
 */
package org.tmatesoft.translator.daemon;

import java.util.Date;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.ChangeListener;
import org.tmatesoft.translator.chook.CommitHandler;
import org.tmatesoft.translator.chook.RepositoryKey;

public class CommitProgressTracker implements CommitHandler {

    @NotNull
    private final CommitHandler delegate;
    @NotNull
    private final ChangeListener progress;

    private final int totalRepositories;
    private final long startTime;
    private final long endTime;

    private String lastAuthor;
    private int processedRepositories;
    private long currentTime;

    /**
     * The time window runs from the moment of construction to the supplied date, and commit times
     * are later clamped into it.
     */
    public CommitProgressTracker(@NotNull CommitHandler delegate, int totalRepositories, @NotNull Date date, @Nullable ChangeListener progressListener) {
        this.delegate = delegate;
        this.totalRepositories = totalRepositories;
        this.progress = progressListener == null ? ChangeListener.NOOP : progressListener;
        this.startTime = System.currentTimeMillis();
        this.endTime = date.getTime();
    }

    @Override
    public void handleCommit(@NotNull RepositoryKey repository, @NotNull ObjectId commit, @NotNull PersonIdent author, @Nullable String message) {
        delegate.handleCommit(repository, commit, author, message);
        updateProgress(repository.getValue(), author.getWhen());
        progress.onProgress(getPercentComplete());
    }

    /**
     * Each repository owns an equal slice of 100 percent, and the current slice is filled by how
     * far currentTime lies between startTime and endTime. Example: with 4 repositories, the 2nd in
     * progress and halfway in time, 25 + 25 * 0.5 = 37.5, which is truncated to 37.
     */
    public int getPercentComplete() {
        if (processedRepositories == 0) {
            return 0;
        }
        float startPercent = 100.0f * (processedRepositories - 1) / totalRepositories;
        return (int) (startPercent + Math.abs(100.0f * processedRepositories / totalRepositories - startPercent)
                * Math.abs(currentTime - startTime) / Math.abs(endTime - startTime));
    }

    private void updateProgress(@NotNull String author, @NotNull Date commitDate) {
        // A repository key that differs from the previous commit's key counts as a new repository,
        // and the count is capped at totalRepositories.
        if (lastAuthor == null || !lastAuthor.equals(author)) {
            lastAuthor = author;
            if (processedRepositories < totalRepositories) {
                processedRepositories += 1;
            }
        }
        long commitTime = commitDate.getTime();
        if (commitTime > endTime) {
            commitTime = endTime;
        }
        if (commitTime < startTime) {
            commitTime = startTime;
        }
        currentTime = commitTime;
    }
}
