/*
 * Writes each synchronization event to the report log as a single line of its toString() text,
 * implementing SyncListener.
 */
package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.message.RevisionProgress;
import org.tmatesoft.translator.message.SkippedCommit;
import org.tmatesoft.translator.message.SyncDone;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.message.TranslationDone;
import org.tmatesoft.translator.message.TranslationMarker;
import org.tmatesoft.translator.message.TranslationStart;
import org.tmatesoft.translator.message.UnsyncedCommitsDone;
import org.tmatesoft.translator.message.UnsyncedCommitsStart;
import org.tmatesoft.translator.process.ReportMessages;

public class TranslationEventLogger implements SyncListener {

    @NotNull
    private final ReportMessages log;

    /**
     * The constructor is package-private, so only classes in this package can create the logger.
     */
    TranslationEventLogger(@NotNull ReportMessages log) {
        this.log = log;
    }

    @NotNull
    public ReportMessages getLog() {
        return log;
    }

    @Override
    public void startTranslation(@NotNull TranslationStart event) {
        getLog().println(event.toString());
    }

    @Override
    public void onProgressRange(@NotNull RevisionProgress event) {
        getLog().println(event.toString());
    }

    @Override
    public void onTranslation(@NotNull TranslationMarker event) {
        getLog().println(event.toString());
    }

    @Override
    public void onSkipCommit(@NotNull SkippedCommit event) {
        getLog().println(event.toString());
    }

    @Override
    public void startConflictResolution(@NotNull UnsyncedCommitsStart event) {
        getLog().println(event.toString());
    }

    @Override
    public void doneConflictResolution(@NotNull UnsyncedCommitsDone event) {
        getLog().println(event.toString());
    }

    @Override
    public void doneTranslation(@NotNull TranslationDone event) {
        getLog().println(event.toString());
    }

    @Override
    public void syncDone(@NotNull SyncDone event) {
        getLog().println(event.toString());
    }

    /**
     * Prints the failed event's text in the same way as a successful doneTranslation.
     */
    @Override
    public void failedTranslation(TranslationDone failed, Throwable error) {
        getLog().println(failed.toString());
    }
}
