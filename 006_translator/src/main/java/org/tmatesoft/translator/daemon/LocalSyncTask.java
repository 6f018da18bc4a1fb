/*
 * Runs a push of the owning daemon's repository as a daemon task, forwarding each sync message
 * into an optional queue from which another thread can read progress.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.BlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.message.DelegatingSyncListener;
import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.message.SyncMessageHandler;

class LocalSyncTask extends DaemonTask<Object> {

    final SyncDaemon owner;
    @Nullable
    final BlockingQueue<SyncMessage> queue;

    LocalSyncTask(SyncDaemon owner, @Nullable BlockingQueue<SyncMessage> queue) {
        super(owner);
        this.owner = owner;
        this.queue = queue;
    }

    @Override
    protected Object runTask() {
        return runLocalSync();
    }

    /**
     * With a null queue the handler drops every message, so the push can run with no one
     * collecting output. The method returns null, because the task's result carries no data.
     */
    protected Void runLocalSync() {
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

        owner.repository.push(listener, null);
        return null;
    }

}
