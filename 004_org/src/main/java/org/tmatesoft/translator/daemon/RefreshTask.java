/*
 * Fetches into the repository with a listener that ignores every message; SyncFuture counts this
 * task as blocking.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.message.SyncListener;

class RefreshTask extends DaemonTask {

    final SyncDaemon syncDaemon;

    RefreshTask(SyncDaemon syncDaemon) {
        super(syncDaemon);
        this.syncDaemon = syncDaemon;
    }

    protected Void runRefresh() {
        syncDaemon.repository.fetch(SyncListener.EMPTY_LISTENER);
        return null;
    }

    @Override
    protected final Object runTask() {
        return runRefresh();
    }
}
