/*
 * Runs a sync or rebuild of a configured translation root, taking it from directory and
 * configuration checks through revision resets, per-location Git setup, synchronization, hook
 * handling and final license and report bookkeeping. execute drives the whole sequence and calls
 * the protected and private helpers in a fixed order. A temporary daemon is stopped before the
 * sync work and shut down in a finally block. On a forced rebuild, the root directory is moved to
 * a backup first and pieces of it are copied back, and restoreBackup renames that backup back into
 * place when something fails. Commit records gathered during syncLocation are merged and then
 * passed to indexMappingsByPath for hook runs.
 */
package org.tmatesoft.translator.sync;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.undo.UndoLog;
import org.tmatesoft.translator.config.RecoveryMode;
import org.tmatesoft.translator.chook.RunMode;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.daemon.CommandDaemon;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.hook2.BaseInstaller;
import org.tmatesoft.translator.hook2.RevisionVerifier;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.chook.ServerKind;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.hook2.VersionPair;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

/**
 * Inherits the context, reporter, option flags and undo log from BaseInstaller and uses them
 * throughout.
 */
public class GitSyncCommand extends BaseInstaller {

    public GitSyncCommand(SubgitRepository repo) {
        super(repo);
    }

    @Override
    public void execute() throws TranslatorException {
        checkDirectory();
        checkConfigured();
        checkRepositoryVersion();
        // Captured before any configuration is applied, so it shows whether an active config
        // existed when the command started; it later decides whether getActivePaths runs.
        final boolean wasCleanInstall = !getContext().hasActiveConfig();
        final RepositorySettings licenseConfig = getContext().getLicenseConfig();
        getContext().applyLicense(licenseConfig);
        verifyExistingReport();
        restoreFromBackup(getReporter());
        boolean importMode = prepareInstallation();
        FileBackup licenseBackup = null;
        // A forced rebuild flushes the current log before the repository is pruned, then restarts
        // an install log at the same file and directory after the license backup is taken.
        if (isForceRebuild()) {
            File gitLogFile = Logger2.getInstance().getLogFile();
            String gitLogName = Version.getInstance().getScriptName() + "-" + "install";
            Logger2.flush();
            getRepositoryContext().getRepositoryFactory().prune(getRepositoryContext().isInStandardDirectory());
            // The backup returned here is later handed to configureRepository so user hooks can be
            // copied into a newly created Git repository; it stays null when no rebuild is forced.
            licenseBackup = updateLicenseRegistry();
            Logger2.startInstallLog(gitLogName, gitLogFile, Logger2.getInstance().getLogDirectory(), false, true);
        }
        getContext().prepareRepository();
        final VersionPair versionPair = getContext().checkVersion(getReporter());
        getContext().setUndoLog(getUndoLog());
        SvnGitSettings svnGitSettings = getContext().getRepositorySettings();
        getRepositoryContext().ensureUuid(svnGitSettings);
        // The daemon returned here is always passed to shutdownDaemon in the finally block below,
        // even when the sync throws.
        CommandDaemon tmpDaemon = stopStubDaemon(svnGitSettings);
        SyncDirection syncDirection;
        ErrorReport errorReport;
        long latestSvnRevision;
        List<CommitRecord> syncedRecords;
        try {
            verifyExistingReport();
            // Stays -1 unless a refetch (--refetch) reads the latest fetched revision, with no
            // minimal revision set.
            long timestamp = -1L;
            List<TranslationLocation> translationLocationList = getContext().listLocations(svnGitSettings);
            SvnAuthProvider cachedSyncContext = getContext().getSyncAuth();
            for (TranslationLocation location : translationLocationList) {
                // Uses the cached sync auth for every location when there is one; otherwise it
                // builds a fresh provider per location.
                SvnAuthProvider syncContext = cachedSyncContext != null ? cachedSyncContext : SvnAuthProvider.create(getRootDirectory(), svnGitSettings, location.getLocation(), getContext().getAuthStorage());
                // An explicit minimal revision takes priority over a refetch: it is checked
                // against the config file and every location is reset to it, with both reset flags
                // set.
                if (getMinRevision() != -1L) {
                    checkMinimalRevision(location.getLocation(), "rebuild", getMinRevision(), getRepoSettings().getConfigFile());
                    location.resetToRevision(getMinRevision(), syncContext, true, true);
                } else {
                    if (isRefetch()) {
                        // The loop overwrites timestamp on each pass, so with several refetched
                        // locations the value from the last location is the one passed to
                        // syncLocation.
                        timestamp = location.getLatestSvnRevision();
                        long latestRevision = location.findRevisionGap(location.getLocation().getMinimalRevision(), syncContext, getPolicy());
                        // findRevisionGap returning -1 means no gap was found, and the location is
                        // then left untouched.
                        if (latestRevision != -1L) {
                            location.resetToRevision(latestRevision, syncContext, false, false);
                        }
                    }
                }
            }
            syncDirection = resolveSyncDirection();
            // The error report is cleaned up only outside import mode, before a new installation
            // report is created.
            if (!importMode) {
                cleanupErrorReport(svnGitSettings);
            }
            errorReport = createInstallationReport(svnGitSettings, syncDirection);
            latestSvnRevision = getContext().getLatestRevision(svnGitSettings);
            if (wasCleanInstall) {
                getActivePaths();
            }
            getReporter().onRevisionSynced(svnGitSettings, syncDirection, latestSvnRevision);
            syncedRecords = syncLocation(licenseConfig, syncDirection, timestamp, errorReport, licenseBackup);
        } finally {
            shutdownDaemon(tmpDaemon);
        }
        // Runs after the daemon shutdown; syncedRecords may be null, and indexMappingsByPath then
        // skips running hooks.
        indexMappingsByPath(syncedRecords);
        initLicenseInfo(latestSvnRevision, licenseConfig);
        licenseConfig.save();
        updateLicense(licenseConfig);
        deleteLicenseReport();
        getContext().cleanupRepository();
        deleteErrorReport(svnGitSettings);
        runInstallCommand(svnGitSettings);
        getReporter().onRevision(latestSvnRevision, svnGitSettings);
        backupLicense(getReporter());
        // Verification needs both the verbose flag and a version pair that needsVerification
        // accepts.
        if (isVerbose() && needsVerification(versionPair)) {
            RevisionVerifier configUpgrader = new RevisionVerifier(getContext());
            configUpgrader.setCheckpoint(getPolicy());
            configUpgrader.setListener(getSettings());
            configUpgrader.verify();
        }
    }

    /**
     * Chooses GIT_TO_SVN as soon as one initialized change set has uncommitted changes; with no
     * change sets, or none that qualify, it returns SVN_TO_GIT.
     */
    private SyncDirection resolveSyncDirection() throws TranslatorException {
        for (TranslationLocation location : getContext().getChangeSets()) {
            if (location.isInitialized() && location.getUncommittedState().hasChanges()) {
                return SyncDirection.GIT_TO_SVN;
            }
        }
        return SyncDirection.SVN_TO_GIT;
    }

    /**
     * Moves the whole root directory aside, then copies only the subgit directory from the backup
     * back into its normal place, so the rest of the root starts empty for the rebuild.
     */
    protected FileBackup updateLicenseRegistry() throws TranslatorException {
        final FileBackup backup = FileUtil.moveToBackup(getRootDirectory());
        try {
            getReporter().onBackupCreated(backup);
            com.miratra.svngitkit.core.internal.FileUtil.copyDirectoryTree(SubgitLayout.of(backup.getBackupDirectory()).getSubgitDir(), getRepoSettings().getSubgitDir());
            return backup;
        } catch (Throwable e) {
            try {
                getReporter().onBackupRemoved(backup);
                restoreBackup(backup);
            } catch (Throwable th) {
                Logger2.getInstance().logError(th);
            }
            throw TranslatorException.wrap(e);
        }
    }

    protected SubgitRepository getRepositoryContext() {
        // The cast assumes the context is the SubgitRepository passed to the constructor.
        return (SubgitRepository) getContext();
    }

    protected void checkDirectory() throws UsageException {
        if (!getContext().isDirectory()) {
            throw UsageException.create("'%s' is not a directory.", getRootDirectory());
        }
    }

    protected void checkConfigured() throws UsageException {
        if (!FileUtil.isReadableFile(getRepoSettings().getConfigFile())) {
            throw UsageException.create("'%s' is not a configured location;\nrun '%s configure %s' first", getRootDirectory(), Version.getInstance().getScriptName(), getRootDirectory());
        }
    }

    private void runInstallCommand(@NotNull SvnGitSettings svnGitSettings) throws TranslatorException {
        // Returns early unless the SVN timeout is -1 and no name is set; only in that exact case
        // is an install-command daemon client started.
        if (!(svnGitSettings.getSvnSettings().getTimeoutSeconds() == -1 && svnGitSettings.getSvnSettings().getName() == null)) {
            return;
        }
        final String name = "install command";
        final DaemonClient client = new DaemonClient(svnGitSettings.getSvnSettings(), getRepoSettings().getRoot(), getEnvironment(), getPolicy(), name);
        client.start();
    }

    @Nullable
    protected List<CommitRecord> syncLocation(@NotNull RepositorySettings licenseConfig, @NotNull SyncDirection syncDirection, long timestamp, ErrorReport errorReport, @Nullable FileBackup licenseBackup) throws TranslatorException {
        final SvnGitSettings svnGitSettings = getContext().getRepositorySettings();
        final long latestSvnRevision = getContext().getLatestRevision(svnGitSettings);
        TranslationLocation location = getContext().findLocation(svnGitSettings);
        if (location != null) {
            SvnAuthProvider syncContext = getContext().getSyncAuth();
            if (syncContext == null) {
                syncContext = SvnAuthProvider.create(getRootDirectory(), svnGitSettings, location.getLocation(), getContext().getAuthStorage());
            }
            configureRepository(location, latestSvnRevision, errorReport, syncContext, licenseBackup);
            licenseConfig.addLocation(location.getLocation().getName(), syncDirection);
            List<CommitRecord> commitMappings = null;
            // The SVN revision listing is captured before syncing only for GitLab servers with
            // externals ignored; the list taken after the sync is then merged with it.
            if (location.getSettings().getSettings() == ServerKind.GITLAB && svnGitSettings.isIgnoreExternals()) {
                commitMappings = location.listSvnRevisions();
            }
            if (isTranslate()) {
                getReporter().onLocationConfigured(svnGitSettings, location.getLocation(), location.getGitDir());
                // The first pass uses the chosen recovery mode, the real reporter and the
                // configured policy. The second pass repeats the sync with FAIL_HARD, no listener
                // output and the default conflict policy.
                location.sync(getRecoverMode(), getInstallMode(), isRefetch(), timestamp, syncContext, getReporter(), getPolicy());
                getReporter().onEnd();
                createUpdateReport(svnGitSettings);
                Logger2.getInstance().logFormatted("Additional repository sync for location '%s'", location.getLocation().getName());
                location.sync(RecoveryMode.FAIL_HARD, getInstallMode(), isRefetch(), timestamp, syncContext, SyncListener.EMPTY_LISTENER, ConflictPolicy.DEFAULT);
                // For shared settings, the files in the location's Git directory are deleted once
                // both sync passes are done.
                if (svnGitSettings.isShared()) {
                    getEnvironment().deleteFiles(getContext().getRepositoryFactory().getDirectory(location.getGitDir()));
                }
            }
            if (commitMappings != null) {
                return mergeEntries(commitMappings, location.listSvnRevisions());
            }
        }
        return null;
    }

    protected void indexMappingsByPath(@Nullable List<CommitRecord> records) throws TranslatorException {
        final SvnGitSettings svnGitSettings = getContext().getRepositorySettings();
        // The latest revision is queried again here instead of being passed in, and it is handed
        // to the hook runs below.
        final long latestSvnRevision = getContext().getLatestRevision(svnGitSettings);
        TranslationLocation location = getContext().findLocation(svnGitSettings);
        if (location != null) {
            // Import mode only resets hooks. Otherwise hooks are run, or only conflicts are
            // checked, depending on the layout-validation flag.
            if (isImportMode()) {
                releaseRepository(location);
            } else {
                if (isValidateLayout()) {
                    updateRepository(location);
                } else {
                    // When layout validation is off, only the ref-conflict check runs, and its
                    // result is not used here.
                    location.hasSvnRefConflicts();
                }
            }
            if (records != null) {
                RepositorySync.runHooks(location, records, latestSvnRevision, svnGitSettings, getRootDirectory());
            }
        }
    }

    @NotNull
    private List<CommitRecord> mergeEntries(@NotNull List<CommitRecord> importEntries, @NotNull List<CommitRecord> installEntries) {
        List<CommitRecord> result = new ArrayList<CommitRecord>();
        // An entry present on only one side gets the zero commit id as its counterpart.
        for (CommitRecord installEntry : installEntries) {
            CommitId importSvnRev = CommitId.zero();
            for (CommitRecord importEntry : importEntries) {
                if (importEntry.getName().equals(installEntry.getName())) {
                    importSvnRev = importEntry.getCommitId();
                    break;
                }
            }
            result.add(new CommitRecord(installEntry.getName(), importSvnRev, installEntry.getCommitId()));
        }
        for (CommitRecord importEntry : importEntries) {
            boolean matching = false;
            for (CommitRecord installEntry : installEntries) {
                if (importEntry.getName().equals(installEntry.getName())) {
                    matching = true;
                    break;
                }
            }
            if (!matching) {
                result.add(new CommitRecord(importEntry.getName(), importEntry.getCommitId(), CommitId.zero()));
            }
        }
        return result;
    }

    private void updateRepository(TranslationLocation location) throws TranslatorException {
        // Remembers an install failure so that a later failure to remove the blocking hook is only
        // logged and does not replace it.
        TranslatorException delayedError = null;
        try {
            location.installHooks(UndoLog.DEFAULT);
        } catch (TranslatorException e) {
            delayedError = e;
            throw e;
        } finally {
            try {
                // The blocking hook is removed whether hook installation succeeded or not. If
                // removal fails after a successful install, that failure is what gets thrown.
                location.removeBlockingHook();
            } catch (Throwable ex2) {
                if (delayedError == null) {
                    throw TranslatorException.wrap(ex2);
                } else {
                    Logger2.getInstance().logError(ex2);
                }
            }
        }
    }

    private void releaseRepository(TranslationLocation location) {
        location.removeBlockingHook();
    }

    private void configureRepository(TranslationLocation location, long latestSvnRevision, ErrorReport errorReport, @Nullable SvnAuthProvider context, @Nullable FileBackup backup) throws TranslatorException {
        // Layout validation runs first with the latest revision, before anything in the Git
        // repository is created or changed.
        location.validateRepositoryLayout(latestSvnRevision, true);
        // The undo log is only set when the location has no unsynced changes.
        if (!location.hasUnsyncedChanges()) {
            location.setUndoLog(getUndoLog());
        }
        if (!location.isInitialized()) {
            location.createGitRepository();
            Logger2.getInstance().logFormatted("Created new Git repository at '%s'.", location.getGitDir());
            // The backup is non-null only on a forced rebuild, so user hooks are copied only into
            // repositories created during a rebuild.
            if (backup != null) {
                copyUserHooks(backup, location.getSettings());
            }
        } else {
            try {
                location.reloadSettings();
            } catch (FormattedException e) {
                // A configuration reload failure is rethrown with a message pointing to the SVN
                // configuration and the --rebuild option.
                throw FormattedException.wrap(e, "Unable to update configuration for Git repositories '%s'.\nReview SVN repository configuration or use --rebuild option to rebuild Git repository.", location.getGitDir());
            }
            // When the settings differ, the config is rewritten and applied without stored
            // settings. When they match, the stored settings and the old config file are
            // carried into applyConfig.
            if (!location.matchesSettings(getRepoSettings())) {
                location.writeTranslatorConfig();
                location.saveRepositoryConfig();
                location.applyConfig(true, null, null);
            } else {
                final GitSvnSettings storedSettings = location.readStoredSettings();
                location.updateSvnUrl(context);
                // The old config file is saved through the undo log before the new repository
                // config is written, so applyConfig can compare it against the stored settings.
                final File oldConfigFile = location.backupConfigFile(getUndoLog());
                location.saveRepositoryConfig();
                location.applyConfig(isForceRebuild(), storedSettings, oldConfigFile);
            }
        }
        // Temporary hooks installed here report into errorReport. After the sync,
        // indexMappingsByPath installs the real hooks and removes the blocking hook when the same
        // flag is set.
        if (isValidateLayout()) {
            location.installTemporaryHooks(getUndoLog(), errorReport);
        }
    }

    protected void rollbackBackups(List<FileBackup> backups) {
        // Restores backups in list order. A restore that fails throws, and the backups after it
        // are left as they are.
        for (FileBackup backup : backups) {
            getReporter().onBackupRemoved(backup);
            restoreBackup(backup);
        }
    }

    /**
     * The original location is deleted before the backup directory is renamed onto it.
     */
    private void restoreBackup(FileBackup backup) {
        File wasGitDir = backup.getOriginal();
        com.miratra.svngitkit.core.internal.FileUtil.deleteRecursively(wasGitDir);
        File wasGitDirBackup = backup.getBackupDirectory();
        try {
            // The original has already been deleted at this point, so if the rename fails the data
            // exists only at the backup path, which the thrown message names.
            SVNFileUtil.rename(wasGitDirBackup, wasGitDir);
        } catch (SVNException ex) {
            reportRestoreFailure(ex, wasGitDirBackup);
        }
    }

    @SneakyThrows
    private void reportRestoreFailure(@Nullable Throwable ex, @NotNull File wasGitDirBackup) {
        // With no cause available, the message names only the backup path; otherwise the cause is
        // wrapped and its message is added to the text.
        if (ex == null) {
            throw TranslatorException.create("Unable to restore git repository from backup at '%s'.", wasGitDirBackup);
        }
        throw TranslatorException.wrap(ex, "Unable to restore git repository from backup at '%s': %s.", wasGitDirBackup, ex.getMessage());
    }
}
