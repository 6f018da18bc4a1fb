package org.tmatesoft.translator.daemon;

import java.util.List;

import org.tmatesoft.translator.repository.SyncLocation;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.MessageException2;
import org.tmatesoft.translator.util.TranslationException;

/**
 * Entry points for repository hooks and the daemon to feed work into the synchronization queue.
 */
public interface SyncQueue {

    void preReceive(SyncLocation location, List revisions, SyncListener listener) throws TranslationException;

    void postReceive();

    void addTransaction(String transaction) throws MessageException2;

    void onSyncStart(SyncListener listener) throws TranslationException;

    void onSyncEnd(SyncListener listener) throws TranslationException;

    void addSink(MessageSink messageSink) throws TranslationException;

    void removeSink(MessageSink messageSink) throws TranslationException;

    void start();

    boolean isIdle();
}
