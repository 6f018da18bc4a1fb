/*
 * Installs or rebuilds the Git side of a translated repository. It checks the directory and runs
 * the configure command first when the repository is not configured; otherwise it checks the
 * version and migrates old configuration. It then loads license and translation settings, rewinds
 * each location when a minimal revision or a refetch is requested, syncs every location and writes
 * reports, license data and Git files. With the force-rebuild option, locations with unsynced
 * changes are moved into backups first and restored if syncing throws anything other than a
 * cancellation. The revision field is set from the options and read back through
 * updateLicenseRegistry.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.cli.ExtraOptions;
import org.tmatesoft.translator.config.ConfigSection;
import org.tmatesoft.translator.config.RecoveryMode;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.hook2.BaseCommand;
import org.tmatesoft.translator.hook2.BaseInstaller;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.chook.RunMode;
import org.tmatesoft.translator.hook2.RevisionVerifier;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.hook2.VersionPair;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.TranslatorException;

public class RebuildTask extends BaseInstaller {

    /**
     * A negative value means no revision was given; updateLicenseRegistry returns -1 for any
     * negative value.
     */
    private long revision;

    /**
     * resetDefaults sets the revision to -1 along with the base defaults.
     */
    public RebuildTask(SyncContext context) {
        super(context);
        resetDefaults();
    }

    public long updateLicenseRegistry() {
        if (revision < 0)
            return -1;
        return revision;
    }

    /**
     * The cast relies on the constructor, which only accepts a SyncContext.
     */
    private SyncContext getSyncContext() {
        return (SyncContext) super.getContext();
    }

    public RebuildTask setRevision(long revision) {
        this.revision = revision;
        return this;
    }

    @Override
    public BaseInstaller resetDefaults() {
        super.resetDefaults();
        return setRevision(-1);
    }

    /**
     * Base options are applied first, then the revision is taken from the same options.
     */
    @Override
    public BaseInstaller applyOptions(ExtraOptions options) {
        super.applyOptions(options);
        return setRevision(options.getRevision());
    }

    @Override
    public void execute() throws TranslatorException {
        // validateRepository can return without error when the directory has content, is not a
        // Subversion repository and a remote URL is configured.
        validateRepository();
        prepareConfiguration();

        // Captured before the later steps, which can create the active configuration.
        boolean isInit = !getContext().hasActiveConfig();

        RepositorySettings licenseConfig = getContext().loadLicenseConfig();
        getContext().setLicenseConfig(licenseConfig);

        verifyExistingReport();
        // When installation preparation reports a non-empty state, the earlier error report is
        // cleaned up before the new installation report is written.
        boolean wasEmpty = prepareInstallation();
        getContext().prepareRepository();
        VersionPair versionPair = getContext().checkVersion(getReporter());
        getContext().setUndoLog(this.getUndoLog());

        // Stays -1 unless a refetch runs. With several locations it ends up holding the last
        // location's latest revision, and it is passed to syncLocations as the starting point.
        long recoverRevision = -1;

        SvnGitSettings settings = getContext().loadSettings();
        List<TranslationLocation> locations = getContext().getLocations(settings);

        verifyExistingReport();

        // When the context has an auth provider it is reused for every location; otherwise one is
        // created per location from its Subversion location and the auth storage.
        SvnAuthProvider sharedCache = getContext().getSyncAuth();

        for (TranslationLocation location : locations) {

            SvnAuthProvider locationCache =
                    sharedCache != null ? sharedCache : SvnAuthProvider.create
                            (getRootDirectory(), settings, location.getSvnLocation(), getContext().getAuthStorage());

            long isSynced = getMinRevision();
            // An explicit minimal revision resets every location to it and records a "rebuild"
            // operation. Otherwise, only on a refetch (--refetch), each location is reset to the last
            // revision it already synced, if one is found.
            if (isSynced != -1) {
                checkMinimalRevision(location.getSvnLocation(), "rebuild", isSynced, getRepoSettings().getSubgitConfFile());
                location.resetToRevision(isSynced, null, true, true);
            } else {
                if (isRefetch()) {
                    recoverRevision = location.getLatestSvnRevision();
                    // The search starts at the location's configured minimal revision; -1 means
                    // nothing was found and the location is not rewound.
                    long svnRevision = location.findRevisionGap(location.getSvnLocation().getMinimalRevision(), locationCache, getPolicy());
                    if (svnRevision != -1)
                        location.resetToRevision(svnRevision, null, false, false);
                }
            }
        }

        // Read before syncing so that the direction reflects the state prior to this run, with
        // force-rebuild taken into account.
        long syncRevision = getSyncContext().getLatestRevision(settings);
        SyncDirection syncDirection = getSyncContext().getSyncDirection(syncRevision, isForceRebuild());

        if (!wasEmpty)
            cleanupErrorReport(settings);
        createInstallationReport(settings, syncDirection);
        // Git files are written exactly once: here when the layout option is set, otherwise after
        // the repository cleanup below.
        if (isValidateLayout())
            getSyncContext().writeGitFiles(getUndoLog());
        if (isInit) {
            getActivePaths();
        }

        // For Git-to-Subversion the reporter receives -1 in place of a revision.
        if (syncDirection == SyncDirection.GIT_TO_SVN)
            getReporter().onRevisionSynced(settings, syncDirection, -1L);
        else
            getReporter().onRevisionSynced(settings, syncDirection, syncRevision);

        syncLocations(licenseConfig, settings, syncDirection, recoverRevision);
        initLicenseInfo(syncRevision, licenseConfig);
        // License data is saved before the license report is deleted and the repository cleaned
        // up.
        licenseConfig.save();

        deleteLicenseReport();
        getContext().cleanupRepository();
        updateLicense(licenseConfig);
        if (settings.isSharedRepository())
            getSyncContext().deleteRepositoryFiles();
        if (!isValidateLayout())
            getSyncContext().writeGitFiles(getUndoLog());
        deleteErrorReport(settings);
        // Re-read after syncing so the final report shows the revision reached by this run.
        syncRevision = getSyncContext().getLatestRevision(settings);

        getReporter().onRevision(syncRevision, settings);
        // Verification runs only when both verbose output is on and the version pair calls for it.
        if (isVerbose() && needsVerification(versionPair)) {
            RevisionVerifier checker = new RevisionVerifier(getContext());
            checker.setCheckpoint(getPolicy());
            checker.setListener(getSettings());
            checker.verify();
        }
    }

    /**
     * When the directory has no content or is already a Subversion repository, the flag is
     * reported. For a non-Subversion directory, the active configuration is backed up into the
     * undo log.
     */
    private void validateRepository() throws UsageException {
        boolean isSvn = getContext().hasContent();
        boolean subgitInstalled = getSyncContext().isSvnRepository();

        // When the directory has content but is not a Subversion repository, the error is raised
        // only if no remote URL is configured. With a URL the method returns without reporting,
        // and without creating the repository (002 twin sync2.SynchronizeTask.checkRepository).
        if (isSvn && !subgitInstalled) {
            if (!canSkipConfiguration()) {
                return;
            }
            throw UsageException.create("'%s' is not a Subversion repository.", getRootDirectory());
        }

        getReporter().onFlag(subgitInstalled);
        if (!subgitInstalled)
            getSyncContext().backupActiveConfig(getUndoLog());
    }

    /**
     * Returns false only when an installed configuration has a default remote URL. The target
     * section is read when an active config exists, otherwise the source section. With neither
     * installed it returns true, so validateRepository throws.
     */
    private boolean canSkipConfiguration() {
        boolean translatorInstalled = getContext().isConfigured();
        boolean gitInstalled = getContext().hasActiveConfig();

        if (translatorInstalled || gitInstalled) {

            ConfigSection section;
            if (gitInstalled) {
                section = getRepoSettings().getTargetSettings();
            } else {
                section = getRepoSettings().getSourceSettings();
            }

            section.load();
            if (section.getDefaultRemote().getUrl() != null) {
                return false;
            }

        }
        return true;
    }

    /**
     * A repository that is not configured cannot be rebuilt, so force-rebuild, a minimal revision
     * or refetch is rejected before anything changes.
     */
    private void prepareConfiguration() throws TranslatorException {
        boolean preinstalled = getContext().isConfigured();
        if (!preinstalled) {
            if (isForceRebuild() || getMinRevision() >= 0 || isRefetch()) {
                throw UsageException.create("Unable to rebuild: repository '%s' is not configured yet.",
                        getRootDirectory());
            }
            // The configure command shares this task's undo log, reporter and policy, so its
            // changes roll back and report together with this task.
            BaseCommand configure = getContext().createConfigureCommand();
            configure.setUndoLog(getUndoLog());
            configure.setReporter(getReporter());
            configure.setPolicy(getPolicy());
            configure.execute();
        } else {
            this.checkRepositoryVersion();
            getSyncContext().migrateOldConfig();
            SvnGitSettings repoSettings = SettingsLoader.load(ConfigSection.sourceOf(getRepoSettings()));
            getReporter().onSettings(repoSettings);
        }

        // Hooks are installed for a fresh configuration or a forced rebuild, not on a plain
        // re-run.
        if (!preinstalled || isForceRebuild()) {
            getContext().installHooks();
        }
    }

    /**
     * Works in passes: prepare every location and record its direction; sync each one with
     * reporting; write the update report; run a second quiet sync with FAIL_HARD recovery; then
     * check ref conflicts unless the layout option is set. All locations are prepared before any
     * is synced.
     */
    private void syncLocations(
            @NotNull RepositorySettings licenseConfig, @NotNull SvnGitSettings settings,
            @NotNull SyncDirection direction, long from)
            throws TranslatorException {
        long svnRevision = getSyncContext().getLatestRevision(settings);
        List<TranslationLocation> locations = getContext().getLocations(settings);
        List<FileBackup> backups = new ArrayList<FileBackup>();

        try {
            for (TranslationLocation location : locations) {
                FileBackup fileBackup = prepareLocation(location, svnRevision);
                if (fileBackup != null)
                    backups.add(fileBackup);
                licenseConfig.setDirection(location.getSvnLocation().getName(), direction);
            }

            for (TranslationLocation location : locations) {
                getReporter().onLocationConfigured(settings, location.getSvnLocation(), location.getGitDirectory());
                location.sync(getRecoverMode(), RunMode.INSTALL, isRefetch(), from, null, getReporter(), getPolicy());
                getReporter().onEnd();
            }

            createUpdateReport(settings);

            for (TranslationLocation location : locations) {
                Logger2.getLogger().info("Additional repository sync for location '%s'", location.getSvnLocation().getName());
                location.sync(RecoveryMode.FAIL_HARD, RunMode.INSTALL, isRefetch(), from, null, SyncListener.EMPTY_LISTENER, getPolicy());
                if (settings.isSharedRepository())
                    location.setRepositoryMetadata();
            }

            if (!this.isValidateLayout()) {
                for (TranslationLocation location : locations) {
                    location.hasSvnRefConflicts();
                }
            }
        } catch (CancelledException e) {
            throw e;
        } catch (Throwable throwable) {
            if (isForceRebuild())
                indexMappingsByPath(backups);
            throw TranslatorException.wrap(throwable);
        }
    }

    /**
     * Returns a backup only under force-rebuild for a location with unsynced changes; otherwise it
     * returns null and nothing is restored on failure.
     */
    @Nullable
    private FileBackup prepareLocation
            (TranslationLocation location, long svnRevision) throws TranslatorException {
        FileBackup fileBackup = null;
        if (isForceRebuild()) {
            // The repository is dropped from the shared repository cache before it is moved into
            // the backup, so no cached handle keeps pointing at the moved directory.
            if (location.hasUnsyncedChanges()) {
                getContext().getRepositoryFactory().prune(location.getGitDirectory());
                fileBackup = location.backup();
                getReporter().onBackupCreated(fileBackup);
            }
        }

        // The start revision is the latest revision read once in syncLocations, the same for every
        // location.
        location.setStartRevision(svnRevision, false);

        if (!location.hasUnsyncedChanges())
            location.setUndoLog(getUndoLog());

        // An invalid repository is created anew, and the user hooks kept in the backup are copied
        // into it when a backup was made.
        if (!location.isValidRepository()) {
            location.createRepository();
            Logger2.getLogger().info("Created new Git repository at '%s'.", location.getGitDirectory());
            if (fileBackup != null)
                copyUserHooks(fileBackup, location.getSettings());
        } else {
            // A minimal revision mismatch becomes an error that names the Git directory.
            try {
                location.checkMinimalRevision();
            } catch (FormattedException e) {
                throw FormattedException.wrap(e,
                        "Unable to update configuration for Git repositories '%s'.\n" +
                                "Review SVN repository configuration of use --rebuild option to rebuild Git repository.",
                        location.getGitDirectory());
            }
            // Without stored configuration the translator config is written fresh. Otherwise the
            // stored settings are read and the old config file backed up before saving, so
            // updateMetadata receives both the old settings and the old file.
            if (!location.hasConfiguration(getRepoSettings())) {
                location.writeTranslatorConfig();
                location.saveRepositoryConfig();
                location.updateMetadata(true, null, null);
            } else {
                GitSvnSettings storedSettings = location.readStoredSettings();
                File oldConfigFile = location.backupConfigFile(getUndoLog());

                location.saveRepositoryConfig();
                location.updateMetadata(isForceRebuild(), storedSettings, oldConfigFile);
            }
        }
        // Hooks are installed for every location, new or existing.
        location.installHooks(getUndoLog());
        return fileBackup;
    }

    /**
     * Each backup is reported as removed before it is restored.
     */
    private void indexMappingsByPath(List<FileBackup> backups) {
        for (FileBackup backup : backups) {
            getReporter().onBackupRemoved(backup);
            restoreBackup(backup);
        }
    }

    // Replaces the partially rebuilt Git repository with its backup.
    private void restoreBackup(FileBackup fileBackup) {
        File gitRepository = fileBackup.getOriginal();
        // The partial repository is deleted first so the rename has a free target; a rename
        // failure goes to reportRestoreFailure, which always throws.
        FileUtil.deleteRecursively(gitRepository);
        File gitBackup = fileBackup.getBackupDirectory();

        try {
            SVNFileUtil.rename(gitBackup, gitRepository);
        } catch (SVNException exc) {
            reportRestoreFailure(exc, gitBackup);
        }
    }

    @SneakyThrows
    private void reportRestoreFailure(@Nullable Throwable t, @NotNull File backup) {
        if (t == null)
            throw TranslatorException.create(
                    "Unable to restore git repository from backup at '%s'.", backup);
        else
            throw TranslatorException.wrap(t,
                    "Unable to restore git repository from backup at '%s': %s.", backup, t.getMessage());
    }
}
