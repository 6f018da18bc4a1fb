/*
 * Declares a service with operations to generate a report from a location and a list of commit
 * records, to add and remove repositories keyed by a sync listener, and to attach or detach output
 * handlers. It is started with start, stopped with cancel and queried with isRunning.
 */
package org.tmatesoft.translator.daemon;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.util.TranslatorException;

public interface CommitterService {

    void generateReport(@Nullable TranslationLocation sessions, List<CommitRecord> changes, @NotNull SyncListener hookData) throws TranslatorException;

    void cancel();

    void setRepositoryId(String repositoryId) throws TranslatorException;

    void processRepository(@NotNull SyncListener hookData) throws TranslatorException;

    /**
     * Both attachListener and detachListener accept a null handler.
     */
    void attachListener(@Nullable OutputHandler proxyListener) throws TranslatorException;

    void removeRepository(@NotNull SyncListener key) throws TranslatorException;

    void detachListener(@Nullable OutputHandler progressListener) throws TranslatorException;

    void start();

    boolean isRunning();
}
