package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.error.PlainException;
import com.miratra.svngitkit.core.b.ae;
import com.miratra.svngitkit.core.b.bt;

import org.tmatesoft.translator.util.FormattedException;

class FinishCallback implements bt {

    final SyncLocation outer;
    final RepositoryCleaner closer;

    FinishCallback(SyncLocation outer, RepositoryCleaner closer) {
        this.outer = outer;
        this.closer = closer;
    }

    /**
     * Only the final a() call does any work.
     */
    public void a(long revNum, String msg, boolean flag1, ae commitInfo, long timeSpent) {
    }

    public void a(long revNum, long timeSpent) {
    }

    /**
     * Runs the cleanup and rethrows a FormattedException as PlainException, which carries over only its
     * message.
     */
    public void a() {
        try {
            closer.cleanup();
        } catch (FormattedException ex) {
            throw new PlainException(ex.getMessage());
        }
    }
}
