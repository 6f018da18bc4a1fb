package org.tmatesoft.translator.task;

import java.io.File;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.message.NoOpSyncListener;
import org.tmatesoft.translator.scheduler.RepositorySyncListener;
import org.tmatesoft.translator.scheduler.SyncResult;

/**
 * Listener of a repository poll: told when the sync of each polled repository starts and ends,
 * and, through the SyncListener callbacks, of the translation messages of its fetch. Every
 * callback does nothing unless a subclass overrides it.
 */
public abstract class PollListener extends NoOpSyncListener implements RepositorySyncListener {

    /**
     * Each callback is empty, so a subclass overrides only those it needs. The path and id name
     * the repository whose sync starts.
     */
    @Override
    public void onRepositorySyncStart(File path, String id) {
    }

    /**
     * error may be null; result and error are passed as the sync reported them.
     */
    @Override
    public void onRepositorySyncDone(File path, SyncResult result, @Nullable Throwable error) {
    }

    @Override
    public void onComplete() {
    }
}
