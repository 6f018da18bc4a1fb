package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.fetch.NotificationMessage;
import org.tmatesoft.translator.util.FormattedException;

/**
 * Progress and cancellation callback for SvnSyncTask's fetch: progress notifications are ignored
 * and each cancellation check runs the cleaner's cleanup.
 */
class SyncCallback implements CommitOption {

    final RepositoryCleaner mapping;
    final SvnSyncTask owner;

    SyncCallback(SvnSyncTask owner, RepositoryCleaner mapping) {
        this.owner = owner;
        this.mapping = mapping;
    }

    public void onRange(long totalScanned, long totalTransferred) {

    }

    @Override
    public void onEntry(long totalScanned, String path, boolean isFile, NotificationMessage entry, long bytesTransferred) {

    }

    @Override
    public void checkCancelled() {
        // A FormattedException from cleanup is re-raised as PlainException; SvnSyncTask.run
        // catches that and turns it back into a FormattedException.
        try {
            mapping.cleanup();
        } catch (FormattedException e) {
            throw new com.miratra.svngitkit.core.error.PlainException(e.getMessage());
        }
    }
}
