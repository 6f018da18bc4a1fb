/*
 * Runs the full sync command on a configured mirror directory. execute checks the directory,
 * configuration file and repository version, loads the license record and layout, optionally
 * resets each location to an earlier revision, and then hands the locations to syncLocations. That
 * method prepares each Git repository, optionally syncs it twice, installs or removes hooks and
 * triggers the post-receive hook for GitLab-hosted locations. Afterwards execute records revision
 * dates, removes the license and error reports, starts a daemon when one is configured and saves a
 * backup.
 */
package org.tmatesoft.translator.subgit;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.PathMapper;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.RecoveryMode;
import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.rollback.Rollback;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.ServiceType;
import org.tmatesoft.translator.repository.SyncLocation;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.AbstractInstaller;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.TranslatorException;

public class SyncCommand extends AbstractInstaller {

    public SyncCommand(SubGitRepository repo) {
        super(repo);
    }

    @Override
    public void execute() throws TranslatorException {
        checkIsDirectory();
        checkConfigured();
        checkRepositoryVersion();
        // Decided before any loading step: a missing data file marks the first sync, and only then
        // are the mapped paths listed below.
        boolean initialSync = !getContext().hasDataFile();
        PathMapper licenseInfo = getContext().loadLicenseWithRecovery();
        getContext().setLocation(licenseInfo);
        restoreFromBackup(getReporter());
        // When shutdownRepository reports a forced clean, the error report cleanup further down is
        // skipped.
        boolean forceClean = shutdownRepository();
        if (isReportEnabled()) {
            runWithBackup();
        }
        getContext().loadLayout();
        getContext().clearCache();
        getContext().setListener(getReporter());
        getContext().setRollback(getRollback());
        RepositoryConfig config = getContext().getConfig();
        getLocation().initializeRepository(config);
        long maxMirroredRev = -1;
        List<SyncLocation> locations = getContext().getLocations(config);
        SvnAuthProvider authProvider = getContext().getDefaultAuthProvider();
        for (SyncLocation location : locations) {
            SvnAuthProvider svnAuth = authProvider != null ? authProvider :
                    SvnAuthProvider.create(getRepositoryRoot(), config, location.getOptions(), getContext().getAuthOptions());
            // A minimum revision takes precedence over refetch: the location is checked against it
            // and reset to it. For refetch the location is reset one revision back. Example:
            // latest 120 resets to 119; latest 0 or below resets to 0. maxMirroredRev is
            // overwritten for each location, so the last location's latest revision is what
            // syncLocations receives.
            if (getMinRevision() != -1) {
                checkMinimalRevision(location.getOptions(), "rebuild", getMinRevision(), getRepositoryInfo().getConfigFile());
                location.resetToRevision(getMinRevision(), svnAuth, true, true);
            } else if (isRefetch()) {
                maxMirroredRev = location.getLatestRevision();
                long lastRevision = location.getLatestRevision();
                long safeRecoverRev = lastRevision <= 0 ? 0 : lastRevision - 1;
                location.resetToRevision(safeRecoverRev, svnAuth, false, false);
            }
        }
        SyncDirection direction = determineDirection();
        if (!forceClean) {
            cleanupErrorReport(config);
        }
        ErrorReport errorReport = createInstallReport(config, direction);
        // The same head revision is reported before and after the sync and is also used by
        // initializeDates.
        long headRef = getContext().getHeadRevision(config);
        if (initialSync) {
            listMappedPaths();
        }
        getReporter().reportDirection(config, direction, headRef);
        syncLocations(licenseInfo, direction, maxMirroredRev, errorReport);
        initializeDates(headRef, licenseInfo);
        // The license is saved both through the record itself and through syncRevisionDates; both calls
        // run in this order.
        licenseInfo.flush();
        syncRevisionDates(licenseInfo);
        deleteLicenseReport();
        deleteErrorReport(config);
        installCommandIfConfigured(config);
        getReporter().reportRevision(headRef, config);
        saveBackup(getReporter());
    }

    /**
     * Any location with a changed ref makes the whole run Git to Subversion; only when none has
     * one is it Subversion to Git.
     */
    private SyncDirection determineDirection() {
        for (SyncLocation location : (List<SyncLocation>) getContext().getAllLocations()) {
            if (location.getRefChange().isChanged()) {
                return SyncDirection.GIT_TO_SVN;
            }
        }
        return SyncDirection.SVN_TO_GIT;
    }

    /**
     * Moves the whole mirror to a backup, registers it with the reporter, then copies the subgit
     * directory from the backup into the refreshed mirror. If registering or copying fails, the
     * backup is unregistered and moved back; a failure while restoring is only logged, so the
     * original error is the one rethrown.
     */
    protected void runWithBackup() throws TranslatorException {
        final FileBackup backup = FileUtil.moveToBackup(getRepositoryRoot());
        try {
            getReporter().addBackup(backup);
            //copy subgit files from the backup to the refreshed mirror
            com.miratra.svngitkit.core.internal.FileUtil.copyDirectoryTree(SubGitLayout.of(backup.getBackupDirectory()).getSubgitDir(), getRepositoryInfo().getSubgitDirectory());
        } catch (Throwable th) {
            try {
                getReporter().removeBackup(backup);
                restoreBackup(backup);
            } catch (Throwable restoreError) {
                Log.getInstance().error(restoreError);
            }
            throw TranslatorException.wrap(th);
        }
    }

    protected SubGitRepository getLocation() {
        return (SubGitRepository) getContext();
    }

    protected void checkIsDirectory() throws FormattedMessageException {
        if (!getContext().isDirectory()) {
            throw FormattedMessageException.create("'%s' is not a directory.", getRepositoryRoot());
        }
    }

    protected void checkConfigured() throws FormattedMessageException {
        if (!FileUtil.isReadableFile(getRepositoryInfo().getConfigFile())) {
            throw FormattedMessageException.create("'%s' is not a configured location;\nrun '%s configure %s' first",
                    getRepositoryRoot(), Version.getInstance().getScriptName(), getRepositoryRoot());
        }
    }

    /**
     * A daemon is started unless the priority is -1 and no command name is set. Example: priority
     * -1 with a null name skips it; priority 5 with a null name, or -1 with a name, starts it.
     */
    private void installCommandIfConfigured(RepositoryConfig config) throws TranslatorException {
        boolean composite = !(config.getDaemonSettings().getPriority() == -1 &&
                config.getDaemonSettings().getCommandName() == null);
        if (composite) {
            new DaemonClient(config.getDaemonSettings(), getRepositoryInfo().getRootDirectory(), getOutput(), getCleaner(), "install command").startDaemon();
        }
    }

    /**
     * Auth providers are created once per location name here and reused by both sync passes, and
     * lastFetched is passed through to every location.sync call.
     */
    protected void syncLocations(PathMapper licenseInfo, SyncDirection direction, long lastFetched, ErrorReport errorReport) throws TranslatorException {
        RepositoryConfig config = getContext().getConfig();
        long headRef = getContext().getHeadRevision(config);
        List<SyncLocation> locations = getContext().getLocations(config);
        Map<String, SvnAuthProvider> authMap = new HashMap<String, SvnAuthProvider>();
        Map<String, List<GitLayoutChange>> layoutChanges = new HashMap<String, List<GitLayoutChange>>();
        SvnAuthProvider authProvider = getContext().getDefaultAuthProvider();
        for (SyncLocation location : locations) {
            File gitDirectory = getRepositoryRoot();
            SvnAuthProvider svnAuthProvider = authProvider != null ? authProvider :
                    SvnAuthProvider.create(gitDirectory, config, location.getOptions(), getContext().getAuthOptions());
            authMap.put(location.getOptions().getName(), svnAuthProvider);

            prepareLocation(location, headRef, errorReport, svnAuthProvider);

            licenseInfo.setDirection(location.getOptions().getName(), direction);
            // For GitLab-hosted locations with post-receive triggering, the refs are captured
            // before syncing so they can be compared with the refs afterwards.
            if (location.getLocator().detectHostingType() == ServiceType.GITLAB &&
                    config.isTriggerSvnPostReceive()) {
                List<GitLayoutChange> changes = location.listRemoteRefs();
                layoutChanges.put(location.getOptions().getName(), changes);
            }
        }
        // With history kept, each location is synced with the reporter and cleaner. After the
        // update report, a second pass syncs again with FAIL_HARD recovery, no listener and the
        // default cleaner, and removes the Git repository when the configuration is shared.
        if (isKeepHistory()) {
            for (SyncLocation location : locations) {
                SvnAuthProvider svnAuthProvider = authMap.get(location.getOptions().getName());
                getReporter().reportLocation(config, location.getOptions(), location.getGitDirectory());
                location.sync(getRecoverMode(), isRefetch(),
                        allowsRepair(), lastFetched, svnAuthProvider, getReporter(), getCleaner());
                getReporter().flush();
            }
            createUpdateReport(config);
            for (SyncLocation location : locations) {
                Log.getInstance().info("Additional repository sync for location '%s'", location.getOptions().getName());
                SvnAuthProvider svnAuthProvider = authMap.get(location.getOptions().getName());
                location.sync(RecoveryMode.FAIL_HARD, isRefetch(),
                        allowsRepair(), lastFetched, svnAuthProvider, SyncListener.NULL_LISTENER,
                        RepositoryCleaner.DEFAULT);
                if (config.isSharedRepository()) {
                    location.removeGitRepository();
                }
            }
        }
        // Repair mode removes the temporary hooks; layout verification installs the hooks and then
        // removes the temporary ones; otherwise the installed hooks are only queried.
        for (SyncLocation location : locations) {
            if (allowsRepair()) {
                resetLocation(location);
            } else if (isVerifyLayout()) {
                rollbackLocation(location);
            } else {
                location.hasInstalledHooks();
            }
        }
        for (SyncLocation location : locations) {
            List<GitLayoutChange> gitRemoves = layoutChanges.get(location.getOptions().getName());
            if (gitRemoves != null) {
                List<GitLayoutChange> layoutCommits = mergeLayoutChanges(gitRemoves, location.listRemoteRefs());
                // The hook receives the merged before and after changes and the head revision read
                // at the start of this method.
                RepositorySync.runPostReceiveHook(location, layoutCommits, headRef, config,
                        getRepositoryRoot(), getContext());
            }
        }
    }

    /**
     * Builds one change per ref: refs present afterwards go from their earlier id, or the zero id
     * when new, to their current id, and refs present only before go from their earlier id to
     * zero. Example: before {a:A, b:B} and after {a:C, c:D} give a A to C, c zero to D, b B to
     * zero. Both loops compare every pair, so cost grows with the product of the two list sizes.
     */
    private List<GitLayoutChange> mergeLayoutChanges(List<GitLayoutChange> beforeRemoves, List<GitLayoutChange> afterRemoves) {
        List<GitLayoutChange> layoutCommits = new ArrayList<GitLayoutChange>();

        for (GitLayoutChange afterRemove : afterRemoves) {
            CommitId from = CommitId.zero();
            for (GitLayoutChange beforeRemove : beforeRemoves) {
                if (beforeRemove.getRef().equals(afterRemove.getRef())) {
                    from = beforeRemove.getNewId();
                    break;
                }
            }
            layoutCommits.add(new GitLayoutChange(afterRemove.getRef(), from, afterRemove.getNewId()));
        }
        for (GitLayoutChange beforeRemove : beforeRemoves) {
            boolean contains = false;
            for (GitLayoutChange afterRemove : afterRemoves) {
                if (beforeRemove.getRef().equals(afterRemove.getRef())) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                layoutCommits.add(new GitLayoutChange(beforeRemove.getRef(), beforeRemove.getNewId(), CommitId.zero()));
            }
        }
        return layoutCommits;
    }

    /**
     * Temporary hooks are removed whether or not installing hooks succeeded. If installing failed,
     * a removal error is only logged so the install error propagates; if installing succeeded, a
     * removal error is thrown wrapped.
     */
    private void rollbackLocation(SyncLocation location) throws TranslatorException {
        TranslatorException firstFailure = null;
        try {
            location.installHooks(Rollback.DEFAULT);
        } catch (TranslatorException te) {
            firstFailure = te;
            throw te;
        } finally {
            //always invoke reset even if rollback failed
            try {
                location.uninstallTemporaryHooks();
            } catch (Throwable resetError) {
                if (firstFailure == null) {
                    throw TranslatorException.wrap(resetError);
                }
                Log.getInstance().error(resetError);
            }
        }
    }

    private void resetLocation(SyncLocation location) {
        location.uninstallTemporaryHooks();
    }

    /**
     * Validates the configuration and creates the Git directory and repository when missing; for
     * an existing repository it checks the minimum-revision entry and turns a failure into a
     * message that points at --rebuild.
     */
    private void prepareLocation(SyncLocation location, long headRef, ErrorReport errorReport, SvnAuthProvider authProvider) throws TranslatorException {
        location.validateConfig(headRef, true);

        if (!location.gitDirExists()) {
            location.createGitDir(getRollback());
        }
        if (!location.isGitRepository()) {
            location.createRepository();
            Log.getInstance().info("Created new Git repository at '%s'.", location.getGitDirectory());
        } else {
            try {
                location.checkMinRevisionEntry();
            } catch (ContextException e) {
                throw ContextException.wrap(e,
                        "Unable to update configuration for Git repositories '%s'.\n" +
                                "Review SVN repository configuration or use --rebuild option to rebuild Git repository.",
                        location.getGitDirectory());
            }
            // A failed path check re-initializes the layout and saves the config with no previous
            // options; otherwise the current layout options are read before the URL update and
            // layout reset change them, and are saved alongside.
            if (!location.checkSvnPath(getRepositoryInfo())) {
                location.initializeLayout();
                location.syncGitConfig();
                location.saveConfig(true, null);
            } else {
                final GitSvnSettings refToTrackingCache = location.getLayoutOptions();
                location.updateSvnUrl(authProvider);
                location.resetLayout(getRollback());
                location.syncGitConfig();
                location.saveConfig(isReportEnabled(), refToTrackingCache);
            }
        }
        if (isVerifyLayout()) {
            location.installTranslationHooks(getRollback(), errorReport);
        }
    }

    /**
     * Each backup is unregistered from the reporter before being moved back.
     */
    protected void restoreBackups(List<FileBackup> backups) {
        for (FileBackup backup : backups) {
            getReporter().removeBackup(backup);
            restoreBackup(backup);
        }
    }

    /**
     * The original directory is deleted first so the rename has a free target; a failed rename
     * goes to restoreFailed with the backup location in its message.
     */
    private void restoreBackup(FileBackup backup) {
        File gitDir = backup.getOriginal();
        com.miratra.svngitkit.core.internal.FileUtil.deleteRecursively(gitDir);
        File backupDir = backup.getBackupDirectory();
        try {
            SVNFileUtil.rename(backupDir, gitDir);
        } catch (SVNException e) {
            restoreFailed(e, backupDir);
        }
    }

    /**
     * Lets a checked TranslatorException leave a method that declares none.
     */
    @SneakyThrows
    private void restoreFailed(Throwable e, File backupDir) {
        // A null cause gives a message without details; otherwise the cause is attached and its
        // message appended.
        if (e == null) {
            throw TranslatorException.of("Unable to restore git repository from backup at '%s'.", backupDir);
        }
        throw TranslatorException.ofCause(e, "Unable to restore git repository from backup at '%s': %s.", backupDir, e.getMessage());
    }

    /**
     * Brings the Git repositories of the configuration up to date with their configuration after
     * a run, as sync2.SynchronizeTask does at the same step.
     */
    protected void validateRepository(RepositoryConfig config) throws TranslatorException {
        getContext().refreshGitState(config);
    }
}
