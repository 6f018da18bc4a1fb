/*
 * Synchronizes the given commit records on the owner's repository when called, copying each sync
 * message into a blocking queue. Another thread can drain that queue to show progress while the
 * sync runs.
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

class SyncCallable implements Callable<Void> {

    final SyncDaemon owner;
    private final List<CommitRecord> refs;
    final BlockingQueue<SyncMessage> queue;

    SyncCallable(SyncDaemon owner, @NotNull List<CommitRecord> refs, BlockingQueue<SyncMessage> queue) {
        this.owner = owner;
        this.refs = refs;
        this.queue = queue;
    }

    @Override
    public Void call() {
        return runSync();
    }

    /**
     * A null queue makes the handler drop messages, so the sync still runs without a consumer. The
     * refs list is passed to synchronize as given and may be empty.
     */
    public Void runSync() {
        final DelegatingSyncListener listener = new DelegatingSyncListener(
            new SyncMessageHandler() {
                @Override
                public void handle(@NotNull SyncMessage message) {
                    if (queue != null) {
                        queue.add(message);
                    }
                }
            }
        );

        owner.repository.synchronize(listener, refs);
        return null;
    }

}
