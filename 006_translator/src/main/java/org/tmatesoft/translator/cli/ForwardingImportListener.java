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
import org.tmatesoft.translator.installer.HooksInstaller;
import org.tmatesoft.translator.upgrade.UpgradeInfo;
import org.tmatesoft.translator.upgrade.UpgradeNotice;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.Version;

/**
 * Passes progress events to the wrapped listener but drops lifecycle and version events, so the
 * wrapped listener hears start, success, failure and cancel only from whoever calls it directly.
 */
public class ForwardingImportListener implements ExtendedTranslationListener {

    private final TranslationListener listener;

    public ForwardingImportListener(TranslationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFlag(boolean changed) {
        listener.onFlag(changed);
    }

    @Override
    public void onConnecting() {
        listener.onConnecting();
    }

    @Override
    public void onConnected(SvnRepositoryInfo svnRepository) {
        listener.onConnected(svnRepository);
    }

    @Override
    public void onRepositoriesInfo(boolean b, String gitUUID, String gitPath, String svnUUID,
                  String svnPath) {
        listener.onRepositoriesInfo(b, gitUUID, gitPath, svnUUID, svnPath);
    }

    @Override
    public void onConnectionDone() {
        listener.onConnectionDone();
    }

    @Override
    public void onIssues(List<Issue> list) {
        listener.onIssues(list);
    }

    @Override
    public void onRepositoryCreated(File repositoryRoot) {
        listener.onRepositoryCreated(repositoryRoot);
    }

    @Override
    public void onRepositoryConfigured(File repositoryRoot) {
        listener.onRepositoryConfigured(repositoryRoot);
    }

    @Override
    public void onContextReady(@NotNull SyncContext context) {
        listener.onContextReady(context);
    }

    @Override
    public void onRefTip(SyncContext context, RefTipStrategy strategy, long tipRevision) {
        listener.onRefTip(context, strategy, tipRevision);
    }

    @Override
    public void onErrorReport(ErrorReport report) {
        listener.onErrorReport(report);
    }

    @Override
    public void onLocationState(@NotNull SyncContext context,
                  @NotNull LocationState lastCachedLocation, @NotNull ErrorStrategy errorStrategy) {
        listener.onLocationState(context, lastCachedLocation, errorStrategy);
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
    public void onProcessingDone() {
        listener.onProcessingDone();
    }

    @Override
    public void onRepositoryLocked(RepositoryId repositoryId) {
        listener.onRepositoryLocked(repositoryId);
    }

    @Override
    public void onSyncThreshold(long syncThreshold, SyncContext context) {
        listener.onSyncThreshold(syncThreshold, context);
    }

    @Override
    public void onRepositoryUnlocked(RepositoryId repositoryId) {
        listener.onRepositoryUnlocked(repositoryId);
    }

    @Override
    public void onHttpDavConfigured(File svnHttpDav) {
        listener.onHttpDavConfigured(svnHttpDav);
    }

    @Override
    public void onFileWritten(@NotNull File file) {
        listener.onFileWritten(file);
    }

    @Override
    public void onUpgradeInfo(UpgradeInfo versioning, Date startDate, Date recommendDate) {
        listener.onUpgradeInfo(versioning, startDate, recommendDate);
    }

    @Override
    public void onUpgradeNotices(List<UpgradeNotice> list) {
        listener.onUpgradeNotices(list);
    }

    /**
     * Undo is forwarded, unlike failure and cancel below.
     */
    @Override
    public void onUndone() {
        listener.onUndone();
    }

    @Override
    public void onRepositoryAdded(RepositoryId repositoryId) {
        listener.onRepositoryAdded(repositoryId);
    }

    @Override
    public void onRepositoryRemoved(RepositoryId repositoryId) {
        listener.onRepositoryRemoved(repositoryId);
    }

    /**
     * Start, failure, cancel and success are not forwarded, so the owning command reports them
     * itself exactly once.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onSuccess() {
    }

    /**
     * Version and hook events from the extended interface are dropped, since the wrapped listener
     * only implements the base interface.
     */
    @Override
    public void onVersionChanged(Version result, Version syncBranchResult) {
    }

    @Override
    public void onVersionInstalled(Version installedVersion) {
    }

    @Override
    public void onHooksInstalled(HooksInstaller installer) {
    }

    @Override
    public void onHooksRemoved(HooksInstaller installer) {
    }
}
