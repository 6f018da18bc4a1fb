package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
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
import org.tmatesoft.translator.process.ReportMessages;

/**
 * Forwards import events to an ImportReportListener, adding the command name "import" where the
 * report needs it.
 */
public class DelegatingImportListener implements TranslationListener {

    private final ImportReportListener delegate;

    public DelegatingImportListener(ReportMessages report, ExtraOptions options) {
        delegate = new ImportReportListener(report, options);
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
    public void onConnecting() {
        delegate.onConnecting();
    }

    @Override
    public void onConnected(SvnRepositoryInfo svnRepository) {
        delegate.onConnected(svnRepository);
    }

    @Override
    public void onRepositoriesInfo(boolean b, String gitUUID, String gitPath, String svnUUID,
                  String svnPath) {
        delegate.onRepositoriesInfo(b, gitUUID, gitPath, svnUUID, svnPath);
    }

    @Override
    public void onConnectionDone() {
        delegate.onConnectionDone();
    }

    @Override
    public void onIssues(List<Issue> list) {
        delegate.onIssues(list);
    }

    @Override
    public void onRepositoryCreated(File repositoryRoot) {
        delegate.onRepositoryCreated(repositoryRoot);
    }

    @Override
    public void onRepositoryConfigured(File repositoryRoot) {
        delegate.onRepositoryConfigured(repositoryRoot);
    }

    @Override
    public void onContextReady(@NotNull SyncContext context) {
        delegate.onContextReady(context);
    }

    @Override
    public void onErrorReport(@Nullable ErrorReport report) {
        // The report is labelled with the "import" command name.
        delegate.onErrorReport(report, "import");
    }

    @Override
    public void onRefTip(@NotNull SyncContext context, RefTipStrategy refTipStrategy, long tipRevision) {
        delegate.onRefTip(context, refTipStrategy, tipRevision);
    }

    @Override
    public void onLocationState(@NotNull SyncContext context,
                  @NotNull LocationState lastCachedLocation,
                  @NotNull ErrorStrategy errorStrategy) {
        delegate.onLocationState(context, lastCachedLocation, errorStrategy);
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
    public void onProcessingDone() {
        delegate.onProcessingDone();
    }

    @Override
    public void onRepositoryLocked(RepositoryId repositoryId) {
        delegate.onRepositoryLocked(repositoryId);
    }

    /**
     * The sync context is dropped; only the threshold and command name are forwarded.
     */
    @Override
    public void onSyncThreshold(long syncThreshold, SyncContext context) {
        delegate.onSyncThreshold("import", syncThreshold);
    }

    @Override
    public void onRepositoryUnlocked(RepositoryId repositoryId) {
        delegate.onRepositoryUnlocked(repositoryId);
    }

    @Override
    public void onHttpDavConfigured(File svnHttpDav) {
        delegate.onHttpDavConfigured(svnHttpDav);
    }

    @Override
    public void onFileWritten(@NotNull File file) {
        delegate.onFileWritten(file);
    }

    /**
     * Upgrade info is ignored here, while upgrade notices are still forwarded.
     */
    @Override
    public void onUpgradeInfo(UpgradeInfo versioning, Date startDate, Date recommendDate) {
    }

    @Override
    public void onUpgradeNotices(List<UpgradeNotice> list) {
        delegate.onUpgradeNotices(list);
    }

    /**
     * Success prints nothing through this listener.
     */
    @Override
    public void onSuccess() {
    }

    @Override
    public void onCancel() {
        // Cancel and failure messages name the "import" command.
        delegate.onCancel("import");
    }

    @Override
    public void onFailure() {
        delegate.onFailure("import");
    }

    @Override
    public void onUndone() {
        delegate.onUndone();
    }

    @Override
    public void onRepositoryAdded(RepositoryId repositoryId) {
        delegate.onRepositoryAdded(repositoryId);
    }

    @Override
    public void onRepositoryRemoved(RepositoryId repositoryId) {
        delegate.onRepositoryRemoved(repositoryId);
    }
}
