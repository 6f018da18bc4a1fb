package org.tmatesoft.translator.daemon;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The synchronization queue the daemon keeps for one repository (SyncDaemon): requests from
 * clients and hooks are queued and run one at a time, their messages relayed to the caller.
 */
public interface DaemonSession {

    /**
     * Starts the queue's worker; returns once it runs.
     */
    void start();

    /**
     * Synchronizes the given ref updates (all refs when the list is empty), optionally limited to
     * one location.
     */
    void sync(@Nullable TranslationLocation target, @NotNull List<CommitRecord> refs, @NotNull SyncListener listener) throws TranslatorException;

    /**
     * Takes the transaction a Subversion pre-commit hook announces (002 SyncQueue.addTransaction).
     */
    void runHook(@NotNull String transaction);

    void flush();

    void syncNow(@NotNull SyncListener listener) throws TranslatorException;

    /**
     * The two ...AndNotify forms pass only plain output lines to a handler. The listener forms
     * relay sync messages.
     */
    void syncAndNotify(OutputHandler output) throws TranslatorException;

    void syncBackground(@NotNull SyncListener listener) throws TranslatorException;

    void syncBackgroundAndNotify(OutputHandler output) throws TranslatorException;

    /**
     * True while a queued task runs or waits.
     */
    boolean isBusy();

    /**
     * Idle only when no task runs and none waits.
     */
    default boolean isIdle() {
        return !isBusy();
    }

    /**
     * A fetch the caller waits for, its messages relayed to the listener (FetchTask).
     */
    default void fetch(@NotNull SyncListener listener) throws TranslatorException {
        // fetch and sync(listener) both end in syncNow, so they behave the same; only the caller's
        // name differs.
        syncNow(listener);
    }

    /**
     * A fetch queued without waiting; only plain output reaches the handler (FetchTask).
     */
    default void fetchRaw(OutputHandler output) throws TranslatorException {
        // fetchRaw and showStatus both end in syncAndNotify.
        syncAndNotify(output);
    }

    /**
     * The names the daemon's pre-receive hook uses: a full sync it waits for, the status answer
     * of an asynchronous request, and the push of the received ref updates.
     */
    default void sync(@NotNull SyncListener listener) throws TranslatorException {
        syncNow(listener);
    }

    default void showStatus(OutputHandler output) throws TranslatorException {
        syncAndNotify(output);
    }

    /**
     * An empty refs list means all refs, and a null target means no location limit.
     */
    default void push(@Nullable TranslationLocation target, @NotNull List<CommitRecord> refs, @NotNull SyncListener listener) throws TranslatorException {
        sync(target, refs, listener);
    }
}
