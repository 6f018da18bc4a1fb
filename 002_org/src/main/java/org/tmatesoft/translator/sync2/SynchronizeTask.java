/*
 * Installs or updates translation for a Subversion repository and synchronizes each configured
 * location with its Git repository. When no configuration exists yet, execute has the layout task
 * create one. It then loads the path mapper and shuts the repository down. Locations may be
 * rewound to a minimal revision or to one before their head, and then syncLocations runs.
 * syncLocations prepares every location, then runs a reported sync and a FAIL_HARD sync for each.
 * If it fails with reporting enabled, it restores the Git directories from the backups it took.
 * The minimal revision and backup directory come from RepositoryCommand and default to -1 and
 * null.
 */
package org.tmatesoft.translator.sync2;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.RepositoryCommand;
import org.tmatesoft.translator.config.AbstractConfig;
import org.tmatesoft.translator.config.PathMapper;
import org.tmatesoft.translator.config.RecoveryMode;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.RepositoryConfigFactory;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.AbstractInstaller;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.repository.RepositoryTask;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.SyncLocation;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public class SynchronizeTask extends AbstractInstaller {

    /**
     * Any negative value means unset; getRevision reports all of them as -1.
     */
    private long revision;
    private File backupDir;

    public SynchronizeTask(SvnGitRepository context) {
        super(context);
        resetDefaults();
    }

    public long getRevision() {
        if (revision < 0) {
            return -1;
        }
        return revision;
    }

    private SvnGitRepository getRepository() {
        return (SvnGitRepository) getContext();
    }

    public SynchronizeTask setRevision(long revision) {
        this.revision = revision;
        return this;
    }

    public File getBackupDir() {
        return backupDir;
    }

    public AbstractInstaller setBackupDir(File backupDir) {
        this.backupDir = backupDir;
        return this;
    }

    @Override
    public AbstractInstaller resetDefaults() {
        super.resetDefaults();
        // Both fields are cleared here, and the constructor calls this, so a new task has no
        // minimal revision and no backup directory.
        return setRevision(-1).setBackupDir(null);
    }

    @Override
    public AbstractInstaller applyOptions(RepositoryCommand params) {
        super.applyOptions(params);
        // The command's clone target becomes the backup directory, later passed to
        // detectSyncDirection and reportFile.
        return setRevision(params.getMinimalRevision())
                .setBackupDir(params.getCloneTarget());
    }

    @Override
    public void execute() throws TranslatorException {
        checkRepository();
        prepareRepository();

        // Read before any setup step, so it reflects whether the data file existed when the task
        // started; only then are mapped paths listed further down.
        boolean newInstallation = !getContext().hasDataFile();
        PathMapper dateFile = getContext().loadLicenseWithRecovery();

        getContext().setPathMapper(dateFile);
        // Records whether a pid file was present; without one, an old error report is cleaned up
        // before the install report is written.
        boolean hasPidFile = shutdownRepository();
        getContext().initialize();

        getRepository().refreshSamples();
        getContext().setListener(getReporter());
        getContext().setRollback(getRollback());

        long maxLatestRevision = -1;
        RepositoryConfig oldConfig = getContext().getConfigModel();
        List locations = getContext().listLocations(oldConfig);
        for (int i = 0, n = locations.size(); i < n; i++) {
            final SyncLocation location = (SyncLocation)locations.get(i);
            // With a minimal revision set, every location is rebuilt from it. Otherwise each
            // location is moved back to one before its head, but only on a refetch
            // (--refetch).
            if (getMinRevision() != -1) {
                checkMinimalRevision(location.getSvnLocation(), "rebuild", getMinRevision(), getRepositoryInfo().getCacheDir());
                location.resetToRevision(getMinRevision(), null, true, true);

            } else if (isRefetch()) {
                // Each location raises this value, so syncLocations receives the highest
                // latest revision across locations.
                maxLatestRevision = Math.max(maxLatestRevision, location.getLatestRevision());
                long headRevision = location.getLatestRevision();
                // For example, a head of 120 rewinds to 119, while a head of 0 or below rewinds to
                // 0.
                long lastSynchedRevision = headRevision <= 0 ? 0 : headRevision - 1;
                location.resetToRevision(lastSynchedRevision, null, false, false);

            }
        }

        // Read after the rewind loop and used for direction detection, the direction report and
        // initializeDates.
        long headRevision = getRepository().getHeadRevision(oldConfig);
        SyncDirection direction = getRepository().detectSyncDirection(getBackupDir(), headRevision, isReportEnabled(), oldConfig);
        if (!hasPidFile) {
            cleanupErrorReport(oldConfig);
        }
        createInstallReport(oldConfig, direction);

        if (isVerifyLayout()) {
            getRepository().install(getRollback());
        }

        if (newInstallation) {
            listMappedPaths();
        }
        if (direction == SyncDirection.GIT_TO_SVN) {
            getReporter().reportDirection(oldConfig, direction, -1);
        } else {
            getReporter().reportDirection(oldConfig, direction, headRevision);
        }

        syncLocations(dateFile, oldConfig, direction, maxLatestRevision);
        initializeDates(headRevision, dateFile);

        // Flushed before the license report is deleted and before syncRevisionDates uses it.
        dateFile.flush();
        deleteLicenseReport();
        syncRevisionDates(dateFile);

        // Only shared repositories are cleaned here, matching the per-location removal of Git
        // repositories in syncLocations.
        if (oldConfig.isSharedRepository()) {
            getRepository().cleanupTemporaryFiles();
        }

        if (!isVerifyLayout()) {
            getRepository().refreshGitState(oldConfig);
        }

        deleteErrorReport(oldConfig);

        // Read again after syncing instead of reusing the earlier head value, so the report shows
        // the head at the end of the run.
        long maxRevision = getRepository().getHeadRevision(oldConfig);
        getReporter().reportRevision(maxRevision, oldConfig);
    }

    /**
     * Throws only when the context is initialized, the directory is not a Subversion repository
     * and isRepositoryReady returns true. If that check returns false, it returns early without
     * recording anything. Otherwise it records whether the directory is a repository and
     * initializes the layout when it is not.
     */
    private void checkRepository() throws FormattedMessageException {
        final boolean initialized = getContext().isInitialized();
        final boolean svnRepository = getRepository().isSvnRepository();
        if (initialized && !svnRepository) {
            if (!isRepositoryReady()) {
                return;
            }
            throw FormattedMessageException.create("'%s' is not a Subversion repository.", getRepositoryRoot());
        }
        getReporter().setSvnRepository(svnRepository);
        if (!svnRepository) {
            getRepository().initLayout(getRollback());
        }
    }

    // true when no configuration exists yet or its first path has no value
    private boolean isRepositoryReady() {
        final boolean hasPasswd = getContext().hasPasswdFile();
        final boolean hasDate = getContext().hasDataFile();
        if (hasPasswd || hasDate) {
            // With a data file the default layout (the run-directory config) is read; otherwise
            // the conf-directory config is read.
            final AbstractConfig errorLog = hasDate ? getRepositoryInfo().getDefaultLayout() : getRepositoryInfo().getLayout();
            errorLog.load();
            return errorLog.getFirstPath().getSvnUrl() == null;
        }
        return true;
    }

    /**
     * Without a passwd file, report, minimal-revision or refetch options fail because they need an
     * existing configuration. Otherwise the layout task runs with this task's rollback, reporter
     * and cleaner. With a passwd file, the version and authors file are checked and the conf
     * config is handed to the reporter.
     */
    private void prepareRepository() throws TranslatorException {
        final boolean hasPasswd = getContext().hasPasswdFile();
        if (!hasPasswd) {
            if (isReportEnabled() || getMinRevision() >= 0 || isRefetch()) {
                throw FormattedMessageException.create("Unable to rebuild: repository '%s' is not configured yet.", getRepositoryRoot());
            }
            final RepositoryTask initializer = getContext().createLayout();
            initializer.setOptions(getRollback());
            initializer.setCallback(getReporter());
            initializer.setCleaner(getCleaner());
            initializer.execute();
        } else {
            checkRepositoryVersion();
            getRepository().checkAuthorsFile();

            final AbstractConfig globalConfig = GitSvnConfig.ofCache(getRepositoryInfo());
            final RepositoryConfig repositoryConfig = RepositoryConfigFactory.load(globalConfig);
            getReporter().setRepositoryConfig(repositoryConfig);
        }
        // The license store is cleared for a new configuration and whenever reporting is on.
        if (!hasPasswd || isReportEnabled()) {
            getContext().clearLicenseStore();
        }
    }

    private void syncLocations(PathMapper dateFile, RepositoryConfig oldConfig, SyncDirection direction, long maxLatestRevision) throws TranslatorException {
        long newHeadRevision = getRepository().getHeadRevision(oldConfig);

        List<SyncLocation> locations = getContext().listLocations(oldConfig);
        List backups = new ArrayList();
        try {
            // First pass: prepare each location, keep any backup for a later restore, and store
            // the sync direction under the location's name in the path mapper.
            for (int i = 0, n = locations.size(); i < n; i++) {
                SyncLocation location = locations.get(i);
                FileBackup backup = syncLocation(location, newHeadRevision);
                if (backup != null) {
                    backups.add(backup);
                }
                dateFile.setDirection(location.getSvnLocation().getName(), direction);
            }
            // Second pass: sync with the configured recovery mode, reporting each location and
            // flushing the reporter after it.
            for (int i = 0, n = locations.size(); i < n; i++) {
                SyncLocation location = locations.get(i);
                getReporter().reportLocation(oldConfig, location.getSvnLocation(), location.getGitDir());
                location.sync(getRecoverMode(), isRefetch(), false, maxLatestRevision, null, getReporter(), getCleaner());
                getReporter().flush();
            }

            createUpdateReport(oldConfig);

            // Third pass, after the update report: sync again with FAIL_HARD and no listener, then
            // remove the Git repository of a shared configuration.
            for (int i = 0, n = locations.size(); i < n; i++) {
                SyncLocation location = locations.get(i);
                Log.getInstance().logFormatted("Additional repository sync for location '%s'", location.getSvnLocation().getName());
                location.sync(RecoveryMode.FAIL_HARD, isRefetch(), false, maxLatestRevision, null, SyncListener.NULL_LISTENER, getCleaner());
                if (oldConfig.isSharedRepository()) {
                    location.removeGitRepository();
                }
            }
            // Hook checks run only when verify-layout is off; their result is not used here.
            if (!isVerifyLayout()) {
                for (int i = 0, n = locations.size(); i < n; i++) {
                    SyncLocation location = locations.get(i);
                    location.hasInstalledHooks();
                }
            }

        } catch (FormattedException e) {
            // A FormattedException passes through unchanged and restores no backups; any other
            // failure restores backups when reporting is enabled and is then wrapped.
            throw e;
        } catch (Throwable e) {
            if (isReportEnabled()) {
                indexMappingsByPath(backups);
            }
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * A backup is taken only with reporting on and an existing Git directory; the returned backup,
     * or null, lets syncLocations restore the directory if a later step fails.
     */
    private FileBackup syncLocation(SyncLocation location, long headRevision) throws TranslatorException {
        FileBackup backup = null;
        if (isReportEnabled() && location.gitDirExists()) {
            backup = location.getGitStatus();
            getReporter().addBackup(backup);
        }
        location.validateConfig(headRevision, false);
        if (!location.gitDirExists()) {
            location.createGitDir(getRollback());
        }
        // A directory that is not yet a Git repository is created fresh; an existing one has its
        // minimal-revision entry checked and its layout rebuilt.
        if (!location.isGitRepository()) {
            location.createRepository();
            Log.getInstance().logFormatted("Created new Git repository at '%s'.", location.getGitDir());
        } else {
            try {
                location.checkMinRevisionEntry();
            } catch (ContextException e) {
                throw ContextException.wrap(e, "Unable to update configuration for Git repositories '%s'.\nReview SVN repository configuration of use --rebuild option to rebuild Git repository.", location.getGitDir());
            }
            // When checkSvnPath is false, the layout is initialized and saved with no previous
            // options. When it is true, the current layout options are read before resetLayout and
            // passed to saveConfig.
            if (!location.checkSvnPath(getRepositoryInfo())) {
                location.initializeLayout();
                location.syncGitConfig();
                location.saveConfig(true, null);
            } else {
                GitSvnSettings config = location.getLayoutOptions();
                location.resetLayout(getRollback());
                location.syncGitConfig();
                location.saveConfig(isReportEnabled(), config);
            }
        }

        location.reportFile(getBackupDir(), headRevision, getReporter());
        location.syncIfNeeded(getRollback());
        return backup;
    }

    /**
     * Each backup is dropped from the reporter before its restore; failRestore throws, so the
     * first failed restore ends the loop.
     */
    private void indexMappingsByPath(List backups) {
        for (int i = 0, n = backups.size(); i < n; i++) {
            final FileBackup backup = (FileBackup) backups.get(i);
            getReporter().removeBackup(backup);
            restoreBackup(backup);
        }
    }

    /**
     * The partial repository is deleted before the rename moves the backup into the target path. A failed rename
     * ends in failRestore, which always throws.
     */
    private void restoreBackup(FileBackup backup) {
        final File gitDir = backup.getOriginal();
        FileUtil.deleteRecursively(gitDir);
        final File backupDir = backup.getBackup();
        try {
            SVNFileUtil.rename(backupDir, gitDir);
        } catch (SVNException e) {
            failRestore(e, backupDir);
        }
    }

    @SneakyThrows
    private void failRestore(Throwable e, File backupDir) {
        if (e == null) {
            throw TranslatorException.of("Unable to restore git repository from backup at '%s'.", backupDir);
        }
        throw TranslatorException.ofCause(e, "Unable to restore git repository from backup at '%s': %s.", backupDir, e.getMessage());
    }
}
