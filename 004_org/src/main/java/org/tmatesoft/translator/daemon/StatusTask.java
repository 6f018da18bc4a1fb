/*
 * Runs the repository's synchronize step with no ref list and a listener that discards messages.
 * SyncDaemon queues it as its periodic work and again after an out-of-date push.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.message.SyncListener;

class StatusTask extends DaemonTask {

    final SyncDaemon syncDaemon;

    StatusTask(SyncDaemon syncDaemon) {
        super(syncDaemon);
        this.syncDaemon = syncDaemon;
    }

    protected Void runStatusCheck() {
        syncDaemon.repository.synchronize(SyncListener.EMPTY_LISTENER, null);
        return null;
    }

    @Override
    protected final Object runTask() {
        return runStatusCheck();
    }
}
