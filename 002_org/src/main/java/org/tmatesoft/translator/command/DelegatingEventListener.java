/*
 * Routes every Listener event to one console listener built from the printer and command at
 * construction. Event callbacks pass through unchanged, but the outcome callbacks are remapped:
 * onInterrupted, onFailed, reportSuccess and reportInterruption call the delegate's label-taking
 * report methods, and setBuildDates and onComplete are dropped. The delegate is private and
 * created here, so no other code can call it directly.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.sync.DoneSyncing;
import org.tmatesoft.translator.sync.DoneUnsyncedCommits;
import org.tmatesoft.translator.sync.RevisionProgress;
import org.tmatesoft.translator.sync.SkippedCommit;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.TranslationRecord;
import org.tmatesoft.translator.sync.TryingToSync;
import org.tmatesoft.translator.sync.TryingUnsyncedCommits;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.util.ErrorReport;

/**
 * Forwards listener events to a ConsoleInstallListener it creates itself, and labels every outcome
 * "import". Most calls pass straight through; the exceptions are noted at each method.
 */
public class DelegatingEventListener implements Listener {

    /**
     * Created once in the constructor and never reassigned, so every forwarded call reaches this
     * same instance.
     */
    private final ConsoleInstallListener delegate;

    /**
     * The printer and command go straight to the console listener; this class keeps no reference
     * to them itself.
     */
    public DelegatingEventListener(ConsolePrinter printer, RepositoryCommand config) {
        this.delegate = new ConsoleInstallListener(printer, config);
    }

    @Override
    public void setRolledBack(boolean rolledBack) {
        delegate.setRolledBack(rolledBack);
    }

    @Override
    public void onStart() {
        // onStart is forwarded here, unlike in ForwardingEventSink, where it is dropped.
        delegate.onStart();
    }

    /**
     * Both onStart and start are forwarded, as separate calls on the delegate.
     */
    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void reportMessage(org.tmatesoft.translator.repository.ServiceType message) {
        delegate.reportMessage(message);
    }

    @Override
    public void reportError(boolean incrementCount, String title, String pattern, String revisionsBlock, String revision) {
        delegate.reportError(incrementCount, title, pattern, revisionsBlock, revision);
    }

    @Override
    public void finish() {
        delegate.finish();
    }

    @Override
    public void addFiles(List list) {
        delegate.addFiles(list);
    }

    @Override
    public void addFile(File file) {
        delegate.addFile(file);
    }

    @Override
    public void removeFile(File file) {
        delegate.removeFile(file);
    }

    @Override
    public void printMapping(RepositoryConfig gitLocation) {
        delegate.printMapping(gitLocation);
    }

    @Override
    public void reportInterruption(ErrorReport errorReport) {
        // The Listener signature has no label, so the fixed label is supplied here and passed
        // along with the unchanged error report.
        delegate.reportInterruption(errorReport, "import");
    }

    @Override
    public void onTranslationStart(RepositoryConfig gitLocation, SyncDirection syncDirection, long revision) {
        delegate.onTranslationStart(gitLocation, syncDirection, revision);
    }

    @Override
    public void translateRef(RepositoryConfig gitLocation, LocationOptions locationOptions, File directory) {
        delegate.translateRef(gitLocation, locationOptions, directory);
    }

    @Override
    public void handle(TryingToSync tryingToSync) {
        delegate.handle(tryingToSync);
    }

    @Override
    public void handle(RevisionProgress revisionProgress) {
        delegate.handle(revisionProgress);
    }

    @Override
    public void handle(TranslationRecord record) {
        delegate.handle(record);
    }

    @Override
    public void handle(SkippedCommit skippedCommit) {
        delegate.handle(skippedCommit);
    }

    @Override
    public void handle(TryingUnsyncedCommits unsyncedCommits) {
        delegate.handle(unsyncedCommits);
    }

    @Override
    public void handle(DoneUnsyncedCommits unsyncedCommits) {
        delegate.handle(unsyncedCommits);
    }

    @Override
    public void handle(DoneSyncing doneSyncing) {
        delegate.handle(doneSyncing);
    }

    @Override
    public void handle(SyncCompleted syncCompleted) {
        delegate.handle(syncCompleted);
    }

    @Override
    public void handleError(DoneSyncing doneSyncing, Throwable throwable) {
        delegate.handleError(doneSyncing, throwable);
    }

    @Override
    public void onPause() {
        delegate.onPause();
    }

    @Override
    public void addBackup(FileBackup fileBackup) {
        delegate.addBackup(fileBackup);
    }

    /**
     * The command argument is dropped and the arguments are reordered to the delegate's
     * label-first form; for example, revision 42 becomes reportSuccess("import", 42).
     */
    @Override
    public void reportSuccess(long lastTranslatedRevision, RepositoryConfig command) {
        delegate.reportSuccess("import", lastTranslatedRevision);
    }

    @Override
    public void onRestoring(FileBackup fileBackup) {
        delegate.onRestoring(fileBackup);
    }

    @Override
    public void warnRepositoryNotEmpty(File repositoryLocation) {
        delegate.warnRepositoryNotEmpty(repositoryLocation);
    }

    @Override
    public void warnDeleteFailed(File file) {
        delegate.warnDeleteFailed(file);
    }

    /**
     * The license and both dates are discarded, so the console listener gets no build dates
     * through this wrapper.
     */
    @Override
    public void setBuildDates(License info, Date buildDate, Date currentDate) {
        // No-op
    }

    @Override
    public void addRegistrationMessages(List list) {
        delegate.addRegistrationMessages(list);
    }

    /**
     * The delegate's own onComplete is never reached from this class, so success output can only
     * come through reportSuccess.
     */
    @Override
    public void onComplete() {
        // No-op
    }

    @Override
    public void onInterrupted() {
        // Interruption goes to reportInterrupted with the label, not to the delegate's
        // onInterrupted.
        delegate.reportInterrupted("import");
    }

    @Override
    public void onFailed() {
        // Failure likewise goes to reportFailed with the label, not to the delegate's onFailed.
        delegate.reportFailed("import");
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    @Override
    public void addChange(FileBackup fileBackup) {
        delegate.addChange(fileBackup);
    }

    @Override
    public void removeChange(FileBackup fileBackup) {
        delegate.removeChange(fileBackup);
    }
}
