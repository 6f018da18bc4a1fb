package org.tmatesoft.translator.daemon;

import java.util.List;

import org.tmatesoft.translator.repository.SyncLocation;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.MessageException2;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Entry points for repository hooks and the daemon to feed work into the synchronization queue.
 */
public interface SyncQueue {

    void preReceive(SyncLocation location, List revisions, SyncListener listener) throws TranslatorException;

    void postReceive();

    void addTransaction(String transaction) throws MessageException2;

    void onSyncStart(SyncListener listener) throws TranslatorException;

    void onSyncEnd(SyncListener listener) throws TranslatorException;

    void addSink(MessageSink messageSink) throws TranslatorException;

    void removeSink(MessageSink messageSink) throws TranslatorException;

    void start();

    boolean isIdle();

    // The names under which the daemon commands and hooks feed the same work.

    /**
     * Synchronizes now, reporting to the listener.
     */
    default void fetch(SyncListener listener) throws TranslatorException {
        onSyncStart(listener);
    }

    /**
     * Schedules a synchronization, writing the output to the sink.
     */
    default void fetch(MessageSink sink) throws TranslatorException {
        addSink(sink);
    }

    /**
     * Schedules a synchronization after a commit or push.
     */
    default void fetch() {
        postReceive();
    }

    default void runHook(String transaction) throws MessageException2 {
        addTransaction(transaction);
    }
}
