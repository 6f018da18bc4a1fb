/*
 * Sink whose accept discards every message; SyncMessageSink.NULL_SINK holds the shared instance.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.message.SyncMessage;

final class NullSyncMessageSink implements SyncMessageSink {

    @Override
    public void accept(SyncMessage message) {
        // ignore
    }
}
