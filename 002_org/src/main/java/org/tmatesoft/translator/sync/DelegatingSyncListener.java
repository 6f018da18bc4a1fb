/*
 * Turns SyncListener callbacks back into SyncMessageSink calls. Each typed handle passes its
 * message unchanged to the sink's accept. write sends text to the sink when the sink is also a
 * MessageSink, and otherwise to MessageSink.DEFAULT.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.daemon.MessageSink;

public class DelegatingSyncListener implements MessageSink, SyncListener {

    private final SyncMessageSink delegate;

    private final MessageSink logger;

    public DelegatingSyncListener(SyncMessageSink sink) {
        // A null sink becomes NULL_SINK, so the handle methods need no null check.
        this.delegate = (sink == null ? SyncMessageSink.NULL_SINK : sink);
        // Chosen once here; a null sink also falls back to DEFAULT.
        this.logger = ((sink != null) && ((sink instanceof MessageSink)) ? (MessageSink) sink : MessageSink.DEFAULT);
    }

    @Override
    public void handle(TryingToSync message) {
        this.delegate.accept(message);
    }

    @Override
    public void handle(RevisionProgress message) {
        this.delegate.accept(message);
    }

    @Override
    public void handle(TranslationRecord message) {
        this.delegate.accept(message);
    }

    @Override
    public void handle(SkippedCommit message) {
        this.delegate.accept(message);
    }

    @Override
    public void handle(TryingUnsyncedCommits message) {
        this.delegate.accept(message);
    }

    @Override
    public void handle(DoneUnsyncedCommits message) {
        this.delegate.accept(message);
    }

    @Override
    public void handle(DoneSyncing message) {
        this.delegate.accept(message);
    }

    /**
     * Empty body: neither the message nor the error is passed to the sink.
     */
    @Override
    public void handleError(DoneSyncing message, Throwable error) {

    }

    @Override
    public void handle(SyncCompleted message) {
        this.delegate.accept(message);
    }

    @Override
    public void write(String text) {
        // Null text is dropped instead of reaching the logger.
        if (text != null) {
            this.logger.write(text);
        }
    }

}
