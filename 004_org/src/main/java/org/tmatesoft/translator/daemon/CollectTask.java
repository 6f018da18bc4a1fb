/*
 * Runs the repository's push step on the daemon thread and copies each sync message it produces
 * onto an optional queue, which the waiting caller drains for progress. SyncDaemon passes a queue
 * when a caller waits for the result and null when the step is only queued.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.BlockingQueue;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.message.DelegatingSyncListener;
import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.message.SyncMessageHandler;

class CollectTask extends DaemonTask {

    @Nullable
    final BlockingQueue<SyncMessage> queue;

    final SyncDaemon syncDaemon;

    CollectTask(SyncDaemon syncDaemon, @Nullable BlockingQueue queue) {
        super(syncDaemon);
        this.syncDaemon = syncDaemon;
        this.queue = queue;
    }

    protected Void runCollect() {
        DelegatingSyncListener listener = new DelegatingSyncListener(new SyncMessageHandler() {

            @Override
            public void handle(@NotNull SyncMessage changeStatus) {
                // With a null queue the listener still receives every message but drops it.
                if (queue != null)
                    queue.add(changeStatus);
            }

        });
        syncDaemon.repository.push(listener, null);
        return null;
    }

    @Override
    protected final Object runTask() {
        return runCollect();
    }
}
