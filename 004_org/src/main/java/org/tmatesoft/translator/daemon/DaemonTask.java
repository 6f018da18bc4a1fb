package org.tmatesoft.translator.daemon;

import java.util.concurrent.Callable;

/**
 * Base task that always clears the repository's location cache after running, even when runTask throws.
 */
abstract class DaemonTask<T> implements Callable<T> {

    final SyncDaemon daemon;

    DaemonTask(SyncDaemon syncDaemon) {
        daemon = syncDaemon;
    }

    @Override
    public T call() {
        try {
            return runTask();
        } finally {
            afterRun();
        }
    }

    protected abstract T runTask();

    protected void afterRun() {
        daemon.repository.clearCache();
    }

}
