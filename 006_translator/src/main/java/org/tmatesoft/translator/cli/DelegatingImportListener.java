/*
 * Adapts the TranslationListener callbacks of an import run onto a single InstallReporter built
 * from the command's report messages and options. Most callbacks pass their arguments through
 * unchanged. Five callbacks instead become reporter calls tagged with the command name "import":
 * error becomes an interruption report, reset becomes an interrupted report, close becomes a
 * failure report, and revision becomes a success report. The registration-key and finish callbacks
 * do nothing. ImportCommand calls this listener directly for start, finish, reset, close and
 * cancel. It also wraps the listener in a ForwardingImportListener, which carries the installer's
 * events here.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.message.RevisionProgress;
import org.tmatesoft.translator.message.SkippedCommit;
import org.tmatesoft.translator.message.SyncDone;
import org.tmatesoft.translator.message.TranslationDone;
import org.tmatesoft.translator.message.TranslationMarker;
import org.tmatesoft.translator.message.TranslationStart;
import org.tmatesoft.translator.message.UnsyncedCommitsDone;
import org.tmatesoft.translator.message.UnsyncedCommitsStart;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.repository.ServiceType;
import org.tmatesoft.translator.repository.PlannedLocation;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.process.ReportMessages;

/**
 * Forwards import events to an InstallReporter, adding the command name "import" where the
 * report needs it.
 */
public class DelegatingImportListener implements TranslationListener {

    /**
     * Created once in the constructor and never replaced, so every event of one import run reaches
     * the same reporter.
     */
    private final InstallReporter delegate;

    /**
     * Builds the reporter from the same messages and options that ImportCommand holds, so reports
     * use the command's output channel.
     */
    public DelegatingImportListener(ReportMessages report, ExtraOptions options) {
        delegate = new InstallReporter(report, options);
    }

    @Override
    public void onFlag(boolean silent) {
        delegate.onFlag(silent);
    }

    @Override
    public void onStart() {
        delegate.onStart();
    }

    @Override
    public void onOpen() {
        delegate.onOpen();
    }

    @Override
    public void onService(ServiceType svnRepository) {
        delegate.onService(svnRepository);
    }

    @Override
    public void onRepository(boolean b, String gitUUID, String gitPath, String svnUUID,
                  String svnPath) {
        delegate.onRepository(b, gitUUID, gitPath, svnUUID, svnPath);
    }

    @Override
    public void onComplete() {
        delegate.onComplete();
    }

    @Override
    public void onLocations(List<PlannedLocation> list) {
        delegate.onLocations(list);
    }

    @Override
    public void onTargetStarted(File repositoryRoot) {
        delegate.onTargetStarted(repositoryRoot);
    }

    @Override
    public void onTargetFinished(File repositoryRoot) {
        delegate.onTargetFinished(repositoryRoot);
    }

    @Override
    public void onSettings(@NotNull SvnGitSettings context) {
        delegate.onSettings(context);
    }

    @Override
    public void onError(@Nullable ErrorReport report) {
        // An error becomes an interruption report under the import command name. The report may be
        // null and is handed over as received.
        delegate.reportInterruption(report, "import");
    }

    @Override
    public void onRevisionSynced(@NotNull SvnGitSettings context, SyncDirection refTipStrategy, long tipRevision) {
        delegate.onRevisionSynced(context, refTipStrategy, tipRevision);
    }

    @Override
    public void onLocationConfigured(@NotNull SvnGitSettings context,
                  @NotNull LocationOptions lastCachedLocation,
                  @NotNull RepositoryKey errorStrategy) {
        delegate.onLocationConfigured(context, lastCachedLocation, errorStrategy);
    }

    @Override
    public void startTranslation(@NotNull TranslationStart start) {
        delegate.startTranslation(start);
    }

    @Override
    public void onProgressRange(@NotNull RevisionProgress progress) {
        delegate.onProgressRange(progress);
    }

    @Override
    public void onTranslation(@NotNull TranslationMarker marker) {
        delegate.onTranslation(marker);
    }

    @Override
    public void onSkipCommit(@NotNull SkippedCommit skip) {
        delegate.onSkipCommit(skip);
    }

    @Override
    public void startConflictResolution(@NotNull UnsyncedCommitsStart start) {
        delegate.startConflictResolution(start);
    }

    @Override
    public void doneConflictResolution(@NotNull UnsyncedCommitsDone done) {
        delegate.doneConflictResolution(done);
    }

    @Override
    public void doneTranslation(@NotNull TranslationDone done) {
        delegate.doneTranslation(done);
    }

    @Override
    public void syncDone(@NotNull SyncDone done) {
        delegate.syncDone(done);
    }

    @Override
    public void failedTranslation(TranslationDone done, Throwable error) {
        delegate.failedTranslation(done, error);
    }

    @Override
    public void onEnd() {
        delegate.onEnd();
    }

    @Override
    public void onBackupCreated(FileBackup repositoryId) {
        delegate.onBackupCreated(repositoryId);
    }

    @Override
    public void onRevision(long syncThreshold, SvnGitSettings context) {
        // Only the threshold revision reaches the reporter, as the success report for import; the
        // settings argument is not passed on.
        delegate.reportSuccess("import", syncThreshold);
    }

    @Override
    public void onBackupRemoved(FileBackup repositoryId) {
        delegate.onBackupRemoved(repositoryId);
    }

    @Override
    public void onTargetSkipped(File svnHttpDav) {
        delegate.onTargetSkipped(svnHttpDav);
    }

    @Override
    public void onTargetFailed(@NotNull File file) {
        delegate.onTargetFailed(file);
    }

    /**
     * Registration key data and its dates are dropped, so nothing about them is reported during an
     * import.
     */
    @Override
    public void onRegistrationKey(License versioning, Date startDate, Date recommendDate) {
    }

    @Override
    public void onLicenseViolations(List<LicenseViolation> list) {
        delegate.onLicenseViolations(list);
    }

    /**
     * Left empty, so the call ImportCommand makes after the installer returns normally produces no
     * output here; success is reported only through onRevision.
     */
    @Override
    public void onFinish() {
    }

    @Override
    public void onReset() {
        // ImportCommand calls this when the run ends with a CancelledException, so cancellation is
        // shown as interrupted rather than failed.
        delegate.reportInterrupted("import");
    }

    @Override
    public void onClose() {
        // ImportCommand calls this for every failure other than cancellation, before it tries to
        // roll back, so the failure report comes first.
        delegate.reportFailure("import");
    }

    @Override
    public void onCancel() {
        // ImportCommand reaches this only after the undo log has been rolled back without error.
        delegate.onCancel();
    }

    @Override
    public void onBackupStarted(FileBackup repositoryId) {
        delegate.onBackupStarted(repositoryId);
    }

    @Override
    public void onBackupFinished(FileBackup repositoryId) {
        delegate.onBackupFinished(repositoryId);
    }
}
