package org.tmatesoft.translator.daemon;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.progress.EventListenerMonitor;
import org.tmatesoft.translator.progress.ProgressEvent;
import org.tmatesoft.translator.progress.ProgressEventListener;
import org.tmatesoft.translator.refs.RefUpdate;

/**
 * Runs a sync of the given refs, copying every progress event into the queue for the waiting
 * caller to drain. Counted as both blocking and fetch work by SyncFuture.
 */
class PushRefsTask implements Callable {

    private final List<RefUpdate> refs;

    final BlockingQueue<ProgressEvent> queue;

    final SyncDaemon outer;

    PushRefsTask(SyncDaemon syncdaemon, @NotNull List list, BlockingQueue blockingqueue) {
        this.outer = syncdaemon;
        refs = list;
        queue = blockingqueue;
    }

    public Void pushRefs() {
        EventListenerMonitor m1 = new EventListenerMonitor(new ProgressEventListener() {

            @Override
            public void onEvent(@NotNull ProgressEvent changeStatus) {
                // The null check lets the task run with no event consumer attached.
                if (queue != null)
                    queue.add(changeStatus);
            }

        });
        outer.context.sync(m1, refs);
        return null;
    }

    @Override
    public final Object call() {
        return pushRefs();
    }
}
