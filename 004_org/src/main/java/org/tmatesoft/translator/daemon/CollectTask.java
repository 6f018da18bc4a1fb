package org.tmatesoft.translator.daemon;

import java.util.concurrent.BlockingQueue;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.progress.EventListenerMonitor;
import org.tmatesoft.translator.progress.ProgressEvent;
import org.tmatesoft.translator.progress.ProgressEventListener;

/**
 * Fetches into the context. Progress events go to the queue when one is given; with a null queue
 * they are dropped, as for fire-and-forget fetches.
 */
class CollectTask extends DaemonTask {

    @Nullable
    final BlockingQueue<ProgressEvent> queue;

    final SyncDaemon syncDaemon;

    CollectTask(SyncDaemon syncdaemon, @Nullable BlockingQueue blockingqueue) {
        super(syncdaemon);
        this.syncDaemon = syncdaemon;
        queue = blockingqueue;
    }

    protected Void runCollect() {
        EventListenerMonitor m1 = new EventListenerMonitor(new ProgressEventListener() {

            @Override
            public void onEvent(@NotNull ProgressEvent changeStatus) {
                if (queue != null)
                    queue.add(changeStatus);
            }

        });
        // The second argument is passed as null.
        syncDaemon.context.fetch(m1, null);
        return null;
    }

    @Override
    protected final Object runTask() {
        return runCollect();
    }
}
