/*
 * Callbacks for per-repository sync progress. The start event carries the UUID that was read,
 * which may be null. The done event carries a SyncResult and, in RepositoryPollTask, the error
 * only for ERROR.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.listener.Listener;

public interface RepositorySyncListener extends Listener {

    /**
     * The shared no-op listener used when no listener is set.
     */
    RepositorySyncListener DEFAULT_LISTENER = new NoOpRepositorySyncListener();

    void onRepositorySyncStart(File path, String id);
    void onRepositorySyncDone(File path, SyncResult result, @Nullable Throwable error);

}
