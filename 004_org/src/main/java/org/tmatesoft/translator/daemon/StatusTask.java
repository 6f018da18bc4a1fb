package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.progress.ProgressMonitor;

/**
 * Syncs all refs (null list) with no progress output. Counted as both blocking and fetch work.
 */
class StatusTask extends DaemonTask {

    final SyncDaemon syncDaemon;

    StatusTask(SyncDaemon syncdaemon) {
        super(syncdaemon);
        this.syncDaemon = syncdaemon;
    }

    protected Void runStatusCheck() {
        syncDaemon.context.sync(ProgressMonitor.NONE, null);
        return null;
    }

    @Override
    protected final Object runTask() {
        return runStatusCheck();
    }
}
