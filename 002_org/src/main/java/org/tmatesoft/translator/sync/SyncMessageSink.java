package org.tmatesoft.translator.sync;

public interface SyncMessageSink {

    /**
     * Shared sink that discards everything.
     */
    public static final SyncMessageSink NULL_SINK = new NullSyncMessageSink();

    public void accept(SyncMessage message);

}
