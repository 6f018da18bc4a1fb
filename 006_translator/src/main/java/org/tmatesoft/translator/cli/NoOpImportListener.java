/*
 * Implements every TranslationListener callback with an empty body, so it can be passed wherever a
 * listener is required when an import should produce no output. It keeps no state and reads none
 * of its arguments. Null arguments and any order of calls are therefore accepted.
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
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.util.ErrorReport;

/**
 * Because nothing is forwarded, wrapping this in a ForwardingImportListener yields a listener on
 * which every installer event is dropped.
 */
public class NoOpImportListener implements TranslationListener {
    @Override
    public void onStart() {
    }

    @Override
    public void onFlag(boolean silent) {
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onService(ServiceType svnRepository) {
    }

    @Override
    public void onRepository(boolean b, String gitUUID, String gitPath, String svnUUID,
              String svnPath) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onLocations(List<PlannedLocation> list) {
    }

    @Override
    public void onTargetStarted(File repositoryRoot) {
    }

    @Override
    public void onTargetFinished(File repositoryRoot) {
    }

    @Override
    public void onSettings(@NotNull SvnGitSettings context) {
    }

    /**
     * Sync results, including the tip revision and direction, are discarded.
     */
    @Override
    public void onRevisionSynced(SvnGitSettings context, SyncDirection refTipStrategy, long tipRevision) {

    }

    /**
     * Errors are discarded as well, so a failure is visible only through whatever exception the
     * caller throws.
     */
    @Override
    public void onError(ErrorReport report) {

    }

    @Override
    public void onLocationConfigured(@NotNull SvnGitSettings context, @NotNull LocationOptions lastCachedLocation,
                  @NotNull RepositoryKey errorStrategy) {
    }

    @Override
    public void startTranslation(@NotNull TranslationStart start) {
        
    }

    @Override
    public void onProgressRange(@NotNull RevisionProgress progress) {
        
    }

    @Override
    public void onTranslation(@NotNull TranslationMarker marker) {
        
    }

    @Override
    public void onSkipCommit(@NotNull SkippedCommit skip) {
        
    }

    @Override
    public void startConflictResolution(@NotNull UnsyncedCommitsStart start) {
        
    }

    @Override
    public void doneConflictResolution(@NotNull UnsyncedCommitsDone done) {
        
    }

    @Override
    public void doneTranslation(@NotNull TranslationDone done) {
        
    }

    @Override
    public void syncDone(@NotNull SyncDone done) {
        
    }

    @Override
    public void failedTranslation(TranslationDone done, Throwable error) {
        
    }

    @Override
    public void onEnd() {
    }

    @Override
    public void onBackupCreated(FileBackup repositoryId) {
    }

    /**
     * Unlike DelegatingImportListener, this produces no success report when the revision threshold
     * arrives.
     */
    @Override
    public void onRevision(long syncThreshold, SvnGitSettings context) {
    }

    @Override
    public void onBackupRemoved(FileBackup repositoryId) {
    }

    @Override
    public void onTargetSkipped(File svnHttpDav) {
    }

    @Override
    public void onTargetFailed(@NotNull File file) {
    }

    /**
     * Registration key data is ignored, as it is in DelegatingImportListener.
     */
    @Override
    public void onRegistrationKey(License versioning, Date startDate, Date recommendDate) {
    }

    /**
     * License violations are dropped, whereas DelegatingImportListener passes them to its
     * reporter.
     */
    @Override
    public void onLicenseViolations(List<LicenseViolation> list) {
    }

    @Override
    public void onFinish() {
    }

    /**
     * ImportCommand uses reset, close and cancel to report cancellation, failure and completed
     * rollback; with this listener, all three stay silent.
     */
    @Override
    public void onReset() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onCancel() {
    }

    /**
     * Backup start and finish, like backup creation and removal above, produce no output.
     */
    @Override
    public void onBackupStarted(FileBackup repositoryId) {
    }

    @Override
    public void onBackupFinished(FileBackup repositoryId) {
    }
}
