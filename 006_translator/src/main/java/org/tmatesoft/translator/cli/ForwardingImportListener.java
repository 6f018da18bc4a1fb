/*
 * Lets a plain TranslationListener serve where an ExtendedTranslationListener is required;
 * ImportCommand hands its reporter to the installer this way. Each callback shared with the base
 * interface is passed straight to the wrapped listener, with four exceptions: onStart, onClose,
 * onReset and onFinish are swallowed. The callbacks that only the extended interface has, for
 * versions and for hook attach and detach, are ignored as well. As a result the installer cannot
 * start, finish, reset or close the wrapped reporter. Those transitions stay with the command that
 * owns it, while cancellation and all progress events still pass through.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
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
import org.tmatesoft.translator.sync2.HooksInstaller;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.Version;

public class ForwardingImportListener implements ExtendedTranslationListener {

    /**
     * Wrapped listener, fixed at construction, for example a DelegatingImportListener or a
     * NoOpImportListener. No null check is made, so a null listener fails with a
     * NullPointerException on the first forwarded event.
     */
    private final TranslationListener listener;

    public ForwardingImportListener(TranslationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFlag(boolean changed) {
        listener.onFlag(changed);
    }

    @Override
    public void onOpen() {
        listener.onOpen();
    }

    @Override
    public void onService(ServiceType svnRepository) {
        listener.onService(svnRepository);
    }

    @Override
    public void onRepository(boolean b, String gitUUID, String gitPath, String svnUUID,
                  String svnPath) {
        listener.onRepository(b, gitUUID, gitPath, svnUUID, svnPath);
    }

    @Override
    public void onComplete() {
        listener.onComplete();
    }

    @Override
    public void onLocations(List<PlannedLocation> list) {
        listener.onLocations(list);
    }

    @Override
    public void onTargetStarted(File repositoryRoot) {
        listener.onTargetStarted(repositoryRoot);
    }

    @Override
    public void onTargetFinished(File repositoryRoot) {
        listener.onTargetFinished(repositoryRoot);
    }

    @Override
    public void onSettings(@NotNull SvnGitSettings context) {
        listener.onSettings(context);
    }

    @Override
    public void onRevisionSynced(SvnGitSettings context, SyncDirection strategy, long tipRevision) {
        listener.onRevisionSynced(context, strategy, tipRevision);
    }

    @Override
    public void onError(ErrorReport report) {
        // The ErrorReport is passed on as received; when the wrapped listener is a
        // DelegatingImportListener, it becomes an interruption report for import.
        listener.onError(report);
    }

    @Override
    public void onLocationConfigured(@NotNull SvnGitSettings context,
                  @NotNull LocationOptions lastCachedLocation, @NotNull RepositoryKey errorStrategy) {
        listener.onLocationConfigured(context, lastCachedLocation, errorStrategy);
    }

    @Override
    public void startTranslation(@NotNull TranslationStart start) {
        listener.startTranslation(start);
    }

    @Override
    public void onProgressRange(@NotNull RevisionProgress progress) {
        listener.onProgressRange(progress);
    }

    @Override
    public void onTranslation(@NotNull TranslationMarker marker) {
        listener.onTranslation(marker);
    }

    @Override
    public void onSkipCommit(@NotNull SkippedCommit skip) {
        listener.onSkipCommit(skip);
    }

    @Override
    public void startConflictResolution(@NotNull UnsyncedCommitsStart start) {
        listener.startConflictResolution(start);
    }

    @Override
    public void doneConflictResolution(@NotNull UnsyncedCommitsDone done) {
        listener.doneConflictResolution(done);
    }

    @Override
    public void doneTranslation(@NotNull TranslationDone done) {
        listener.doneTranslation(done);
    }

    @Override
    public void failedTranslation(TranslationDone done, Throwable error) {
        listener.failedTranslation(done, error);
    }

    @Override
    public void syncDone(@NotNull SyncDone done) {
        listener.syncDone(done);
    }

    @Override
    public void onEnd() {
        listener.onEnd();
    }

    @Override
    public void onBackupCreated(FileBackup repositoryId) {
        listener.onBackupCreated(repositoryId);
    }

    @Override
    public void onRevision(long syncThreshold, SvnGitSettings context) {
        // Forwarded with both arguments. When the wrapped listener is a DelegatingImportListener,
        // this call is where the success of an import run reaches the reporter.
        listener.onRevision(syncThreshold, context);
    }

    @Override
    public void onBackupRemoved(FileBackup repositoryId) {
        listener.onBackupRemoved(repositoryId);
    }

    @Override
    public void onTargetSkipped(File svnHttpDav) {
        listener.onTargetSkipped(svnHttpDav);
    }

    @Override
    public void onTargetFailed(@NotNull File file) {
        listener.onTargetFailed(file);
    }

    @Override
    public void onRegistrationKey(License versioning, Date startDate, Date recommendDate) {
        listener.onRegistrationKey(versioning, startDate, recommendDate);
    }

    @Override
    public void onLicenseViolations(List<LicenseViolation> list) {
        listener.onLicenseViolations(list);
    }

    @Override
    public void onCancel() {
        // Cancel is forwarded even though the other lifecycle callbacks are not, so a cancellation
        // signalled by the installer still reaches the wrapped listener.
        listener.onCancel();
    }

    @Override
    public void onBackupStarted(FileBackup repositoryId) {
        listener.onBackupStarted(repositoryId);
    }

    @Override
    public void onBackupFinished(FileBackup repositoryId) {
        listener.onBackupFinished(repositoryId);
    }

    /**
     * Swallowed. In ImportCommand the command calls onStart on the wrapped listener itself before
     * the installer runs, so that call is the only start signal the listener receives.
     */
    @Override
    public void onStart() {
    }

    /**
     * Swallowed, so a close on the wrapped listener comes only from ImportCommand's failure
     * handling, never from the installer.
     */
    @Override
    public void onClose() {
    }

    /**
     * Swallowed, so a reset on the wrapped listener happens only when ImportCommand catches a
     * CancelledException.
     */
    @Override
    public void onReset() {
    }

    /**
     * Swallowed, so the only finish the wrapped listener sees is the one ImportCommand sends after
     * execute returns normally.
     */
    @Override
    public void onFinish() {
    }

    /**
     * TranslationListener has no counterpart for version notices, so installed-version and
     * outdated-version events are dropped here.
     */
    @Override
    public void onVersionOutdated(Version result, Version syncBranchResult) {
    }

    @Override
    public void onVersion(Version installedVersion) {
    }

    /**
     * Hook attach and detach events from a HooksInstaller are dropped for the same reason: the
     * wrapped interface has no such callbacks.
     */
    @Override
    public void onAttach(HooksInstaller installer) {
    }

    @Override
    public void onDetach(HooksInstaller installer) {
    }
}
