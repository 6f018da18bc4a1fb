/*
 * Receiver of sync messages one at a time; NULL_SINK discards them.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.message.SyncMessage;

public interface SyncMessageSink {

    public static final SyncMessageSink NULL_SINK = new NullSyncMessageSink();

    public void accept(SyncMessage message);

}
