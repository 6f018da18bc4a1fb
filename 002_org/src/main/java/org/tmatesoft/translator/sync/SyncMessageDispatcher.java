/*
 * Routes parsed sync messages to a SyncListener: accept checks the runtime type and calls the
 * matching handle overload, the reverse of DelegatingSyncListener. Text passed to write goes to
 * the listener when it is also a MessageSink, and otherwise to MessageSink.DEFAULT.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.daemon.MessageSink;

public class SyncMessageDispatcher implements MessageSink, SyncMessageSink {

    private final SyncListener listener;

    private final MessageSink logger;

    public SyncMessageDispatcher(SyncListener listener) {
        this.listener = listener;

        // A null listener also fails this test and gets DEFAULT.
        if ((listener instanceof MessageSink)) {
            this.logger = ((MessageSink) listener);
        }
        else {
            this.logger = MessageSink.DEFAULT;
        }
    }

    @Override
    public void accept(SyncMessage message) {

        // Each branch casts to the class it just tested, so every known type reaches exactly one
        // overload.
        if ((message instanceof TranslationRecord)) {
            this.listener.handle((TranslationRecord) message);
        }
        else if ((message instanceof SkippedCommit)) {
            this.listener.handle((SkippedCommit) message);
        }
        else if ((message instanceof SyncCompleted)) {
            this.listener.handle((SyncCompleted) message);
        }
        else if ((message instanceof DoneUnsyncedCommits)) {
            this.listener.handle((DoneUnsyncedCommits) message);
        }
        else if ((message instanceof DoneSyncing)) {
            this.listener.handle((DoneSyncing) message);
        }
        else if ((message instanceof TryingUnsyncedCommits)) {
            this.listener.handle((TryingUnsyncedCommits) message);
        }
        else if ((message instanceof TryingToSync)) {
            this.listener.handle((TryingToSync) message);
        }
        else {
            if ((message instanceof RevisionProgress)) {
                this.listener.handle((RevisionProgress) message);
            }
            else {
                // A null message fails every instanceof test and lands here too, with "null" in
                // the error text.
                throw new AssertionError("Unknown sync message type: " + message);
            }
        }
    }

    @Override
    public void write(String message) {
        this.logger.write(message);
    }
}
