package org.tmatesoft.translator.daemon;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.message.DelegatingSyncListener;
import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.message.SyncMessageHandler;
import org.tmatesoft.translator.hook.CommitRecord;

/**
 * Runs a sync of the given refs, copying every progress event into the queue for the waiting
 * caller to drain. Counted as both blocking and fetch work by SyncFuture.
 */
class PushRefsTask implements Callable {

    private final List<CommitRecord> refs;

    final BlockingQueue<SyncMessage> queue;

    final SyncDaemon outer;

    PushRefsTask(SyncDaemon syncdaemon, @NotNull List list, BlockingQueue blockingqueue) {
        this.outer = syncdaemon;
        refs = list;
        queue = blockingqueue;
    }

    public Void pushRefs() {
        DelegatingSyncListener m1 = new DelegatingSyncListener(new SyncMessageHandler() {

            @Override
            public void handle(@NotNull SyncMessage changeStatus) {
                // The null check lets the task run with no event consumer attached.
                if (queue != null)
                    queue.add(changeStatus);
            }

        });
        outer.repository.synchronize(m1, refs);
        return null;
    }

    @Override
    public final Object call() {
        return pushRefs();
    }
}
