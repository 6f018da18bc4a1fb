package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.Ref2;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.license.CommitterRegistry;

/**
 * Receives progress, tree entries and committer sets while a repository is processed.
 */
public interface ChangeListener {
    /**
     * A shared listener that ignores every event.
     */
    ChangeListener NOOP = new ChangeListenerNoOp();

    void onProgress(int percentage);

    /**
     * A committer count starts over the given number of repositories (daemon.CommitterReportTask).
     */
    void onStart(int repositoryCount);

    void onEntry(int level, Ref2 entry, RepositoryKey repository);

    void onCommitter(@NotNull CommitterRegistry committer);
}
