/*
 * Passes a list of commit records to the repository's synchronize step on the daemon thread and
 * copies each sync message it reports onto the caller's queue. SyncDaemon builds one for each push
 * request, and one with an empty list for an explicit sync, and drains the queue while it waits.
 * It implements Callable directly rather than extending DaemonTask, so no cache clearing follows
 * its run.
 */
package org.tmatesoft.translator.daemon;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.message.DelegatingSyncListener;
import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.message.SyncMessageHandler;
import org.tmatesoft.translator.hook.CommitRecord;

class PushRefsTask implements Callable {

    private final List<CommitRecord> refs;

    final BlockingQueue<SyncMessage> queue;

    final SyncDaemon syncDaemon;

    PushRefsTask(SyncDaemon syncDaemon, @NotNull List refs, BlockingQueue queue) {
        this.syncDaemon = syncDaemon;
        this.refs = refs;
        this.queue = queue;
    }

    public Void pushRefs() {
        DelegatingSyncListener listener = new DelegatingSyncListener(new SyncMessageHandler() {

            @Override
            public void handle(@NotNull SyncMessage changeStatus) {
                // SyncDaemon always supplies a queue here, but the check lets the task run without
                // one.
                if (queue != null)
                    queue.add(changeStatus);
            }

        });
        syncDaemon.repository.synchronize(listener, refs);
        return null;
    }

    @Override
    public final Object call() {
        return pushRefs();
    }
}
