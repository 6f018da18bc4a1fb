package org.tmatesoft.translator.sync;

/**
 * Drops every message.
 */
final class NullSyncMessageSink implements SyncMessageSink {

    @Override
    public void accept(SyncMessage message) {
        // ignore
    }
}
