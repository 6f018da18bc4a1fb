package org.tmatesoft.translator.daemon;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.GitSessions;
import org.tmatesoft.translator.changes.ChangeEntry;
import org.tmatesoft.translator.context.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Contract for a service that computes committer reports and processes repositories, with optional
 * progress listeners.
 */
public interface CommitterService {

    /**
     * The sessions argument may be null; the hook data must not be.
     */
    void generateReport(@Nullable GitSessions sessions, List<ChangeEntry> changes, @NotNull TranslatorContext hookData) throws TranslatorException;

    void cancel();

    void setRepositoryId(String repositoryId) throws TranslatorException;

    void processRepository(@NotNull TranslatorContext hookData) throws TranslatorException;

    void attachListener(@Nullable ProgressListener proxyListener) throws TranslatorException;

    void removeRepository(@NotNull TranslatorContext key) throws TranslatorException;

    void detachListener(@Nullable ProgressListener progressListener) throws TranslatorException;

    /**
     * start() and isRunning() describe the service lifecycle; cancel() stops work in progress.
     */
    void start();

    boolean isRunning();
}
