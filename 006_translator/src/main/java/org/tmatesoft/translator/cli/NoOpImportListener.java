package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LocationState;
import org.tmatesoft.translator.config.SyncContext;
import org.tmatesoft.translator.message.RevisionProgress;
import org.tmatesoft.translator.message.SkippedCommit;
import org.tmatesoft.translator.message.SyncDone;
import org.tmatesoft.translator.message.TranslationDone;
import org.tmatesoft.translator.message.TranslationMarker;
import org.tmatesoft.translator.message.TranslationStart;
import org.tmatesoft.translator.message.UnsyncedCommitsDone;
import org.tmatesoft.translator.message.UnsyncedCommitsStart;
import org.tmatesoft.translator.hook2.ErrorStrategy;
import org.tmatesoft.translator.hook2.RefTipStrategy;
import org.tmatesoft.translator.hook2.RepositoryId;
import org.tmatesoft.translator.hook2.SvnRepositoryInfo;
import org.tmatesoft.translator.hook2.diagnostics.Issue;
import org.tmatesoft.translator.upgrade.UpgradeInfo;
import org.tmatesoft.translator.upgrade.UpgradeNotice;
import org.tmatesoft.translator.util.ErrorReport;

/**
 * A listener that ignores every event, for callers that need no reporting.
 */
public class NoOpImportListener implements TranslationListener {
    @Override
    public void onStart() {
    }

    @Override
    public void onFlag(boolean silent) {
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onConnected(SvnRepositoryInfo svnRepository) {
    }

    @Override
    public void onRepositoriesInfo(boolean b, String gitUUID, String gitPath, String svnUUID,
              String svnPath) {
    }

    @Override
    public void onConnectionDone() {
    }

    @Override
    public void onIssues(List<Issue> list) {
    }

    @Override
    public void onRepositoryCreated(File repositoryRoot) {
    }

    @Override
    public void onRepositoryConfigured(File repositoryRoot) {
    }

    @Override
    public void onContextReady(@NotNull SyncContext context) {
    }

    @Override
    public void onRefTip(SyncContext context, RefTipStrategy refTipStrategy, long tipRevision) {

    }

    @Override
    public void onErrorReport(ErrorReport report) {

    }

    @Override
    public void onLocationState(@NotNull SyncContext context, @NotNull LocationState lastCachedLocation,
                  @NotNull ErrorStrategy errorStrategy) {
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
    public void onProcessingDone() {
    }

    @Override
    public void onRepositoryLocked(RepositoryId repositoryId) {
    }

    @Override
    public void onSyncThreshold(long syncThreshold, SyncContext context) {
    }

    @Override
    public void onRepositoryUnlocked(RepositoryId repositoryId) {
    }

    @Override
    public void onHttpDavConfigured(File svnHttpDav) {
    }

    @Override
    public void onFileWritten(@NotNull File file) {
    }

    @Override
    public void onUpgradeInfo(UpgradeInfo versioning, Date startDate, Date recommendDate) {
    }

    @Override
    public void onUpgradeNotices(List<UpgradeNotice> list) {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onUndone() {
    }

    @Override
    public void onRepositoryAdded(RepositoryId repositoryId) {
    }

    @Override
    public void onRepositoryRemoved(RepositoryId repositoryId) {
    }
}
