package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.error.PlainException;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.fetch.NotificationMessage;

import org.tmatesoft.translator.util.FormattedException;

class FinishCallback implements CommitOption {

    final SyncLocation outer;
    final RepositoryCleaner closer;

    FinishCallback(SyncLocation outer, RepositoryCleaner closer) {
        this.outer = outer;
        this.closer = closer;
    }

    /**
     * Only the final checkCancelled() call does any work.
     */
    public void onEntry(long revNum, String msg, boolean flag1, NotificationMessage commitInfo, long timeSpent) {
    }

    public void onRange(long revNum, long timeSpent) {
    }

    /**
     * Runs the cleanup and rethrows a FormattedException as PlainException, which carries over only its
     * message.
     */
    public void checkCancelled() {
        try {
            closer.cleanup();
        } catch (FormattedException ex) {
            throw new PlainException(ex.getMessage());
        }
    }
}
