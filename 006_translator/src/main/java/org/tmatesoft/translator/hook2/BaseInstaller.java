/*
 * Provides the shared steps that install and import commands run against a repository. Subclasses
 * implement execute() and combine these steps: preparing an existing installation (error report,
 * exclusive lock, daemon shutdown, config comparison, state recording, pid file removal),
 * registering a license, managing error reports, copying user hooks, and checking daemon, binary
 * and repository format versions. Option flags are fields with chainable setters, and
 * resetDefaults sets them all in the constructor. Config changes are validated by
 * checkConfigChanges, which calls activateMapping for each existing location, then the layout or
 * branch-pattern check, migration, and the skip, exclude, option and attribute checks. Each
 * rejected change throws with a message that says to revert it or rebuild.
 */
package org.tmatesoft.translator.hook2;

import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.chook.RepositoryId;

import org.tmatesoft.translator.undo.DeleteFileUndo;
import org.tmatesoft.translator.undo.UndoLog;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.FileBackup;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.Repository;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.cli.ConflictOptions;
import org.tmatesoft.translator.cli.ExtendedTranslationListener;
import org.tmatesoft.translator.cli.ExtraOptions;
import org.tmatesoft.translator.cli.ServerSettings;
import org.tmatesoft.translator.cli.SyncMode;
import org.tmatesoft.translator.config.ConfigSection;
import org.tmatesoft.translator.config.RecoveryMode;
import org.tmatesoft.translator.chook.RunMode;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.OptionName;
import org.tmatesoft.translator.config.OptionValue;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.config.TranslatorSettings;
import org.tmatesoft.translator.daemon.CommandDaemon;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.daemon.job.DaemonJobs;
import org.tmatesoft.translator.daemon.ShutdownReason;
import org.tmatesoft.translator.registry.LicenseRecord;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.registry.SyncGroup;
import org.tmatesoft.translator.license.RegistryUrl;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.sync2.HooksInstaller;
import org.tmatesoft.translator.sync2.LicenseStore;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.InvalidRegistrationException;
import org.tmatesoft.translator.util.Version;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import org.tmatesoft.translator.chook.WorkspaceLayout;
import org.tmatesoft.translator.util.Platform2;
import com.miratra.svngitkit.core.fetch.Ref2;

public abstract class BaseInstaller {
    /**
     * Build version that needsVerification uses as a boundary. An upgrade from a version below it
     * to a version at or above it triggers repository verification.
     */
    private static final String VERSION = "3.2.8";
    /**
     * Can become null through setUndoLog(null). getUndoLog then returns UndoLog.DEFAULT, and
     * reporter, settings, shutdownReporter and policy are handled the same way by their getters.
     */
    private UndoLog undoLog;
    private ExtendedTranslationListener reporter;
    private ServerSettings settings;
    private boolean verbose;
    private ConflictPolicy policy;
    private AbstractRepositoryConfigurator context;
    private boolean forceRebuild;
    /**
     * A negative value means no minimal revision. prepareInstallation compares old and new configs
     * only while this is negative and forceRebuild is false.
     */
    private long minRevision;
    private boolean refetch;
    private boolean quiet;
    private boolean validateLayout;
    private ConflictOptions shutdownReporter;
    private boolean forceRecover;
    private boolean translate;
    private boolean skipVerify;

    /**
     * The context supplies repository settings, directories and the environment. resetDefaults
     * runs here so every flag has a defined value before any setter from a caller is applied.
     */
    protected BaseInstaller(AbstractRepositoryConfigurator context) {
        this.context = context;
        resetDefaults();
    }

    /**
     * A negative minimal revision in the options turns the check off. For example, with a minimum
     * of 100, revision 95 throws and revision 100 passes. The action string appears twice in the
     * message, once as the verb and once as the revision label.
     */
    protected static void checkMinimalRevision(@NotNull LocationOptions options, @NotNull String action, long revision, @NotNull File configFile) throws TranslatorException {
        long minRevision = options.getMinimalRevision();
        if (minRevision >= 0 && revision < minRevision) {
            throw FormattedException.create("Unable to %s repository: %s revision (%s) is less than minimal revision " +
                    "specified in '%s' config file: %s", action, action, revision, configFile, minRevision);
        }
    }

    public AbstractRepositoryConfigurator getContext() {
        return context;
    }

    /**
     * Subclasses return true to run as an import. getInstallMode turns this into RunMode.IMPORT
     * instead of RunMode.INSTALL.
     */
    protected boolean isImportMode() {
        return false;
    }

    protected RunMode getInstallMode() {
        return isImportMode() ? RunMode.IMPORT : RunMode.INSTALL;
    }

    /**
     * Each subclass decides which of the protected steps below to run, and in which order.
     */
    public abstract void execute() throws TranslatorException;

    @NotNull
    public RepositoryInfo getRepoSettings() {
        return getContext().getSettings();
    }

    @NotNull
    public File getRootDirectory() {
        return getContext().getDirectory();
    }

    @NotNull
    public Config2 getEnvironment() {
        return getContext().getContext();
    }

    public boolean isForceRebuild() {
        return forceRebuild;
    }

    public BaseInstaller setForceRebuild(boolean forceRebuild) {
        this.forceRebuild = forceRebuild;
        return this;
    }

    public boolean isTranslate() {
        return translate;
    }

    public BaseInstaller setTranslate(boolean translate) {
        this.translate = translate;
        return this;
    }

    public boolean isSkipVerify() {
        return skipVerify;
    }

    public BaseInstaller setSkipVerify(boolean skipVerify) {
        this.skipVerify = skipVerify;
        return this;
    }

    public boolean isForceRecover() {
        return forceRecover;
    }

    /**
     * Maps the force-recover flag onto a recovery mode. True gives FORCE_RECOVER and false gives
     * FAIL_HARD.
     */
    protected RecoveryMode getRecoverMode() {
        return isForceRecover() ? RecoveryMode.FORCE_RECOVER : RecoveryMode.FAIL_HARD;
    }

    public BaseInstaller setForceRecover(boolean forceRecover) {
        this.forceRecover = forceRecover;
        return this;
    }

    public long getMinRevision() {
        return minRevision;
    }

    public boolean isRefetch() {
        return refetch;
    }

    public BaseInstaller setRefetch(boolean refetch) {
        this.refetch = refetch;
        return this;
    }

    public BaseInstaller setMinRevision(long minRevision) {
        this.minRevision = minRevision;
        return this;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public BaseInstaller setQuiet(boolean quiet) {
        this.quiet = quiet;
        return this;
    }

    public boolean isValidateLayout() {
        return validateLayout;
    }

    public BaseInstaller setValidateLayout(boolean validateLayout) {
        this.validateLayout = validateLayout;
        return this;
    }

    /**
     * Report creation methods add DeleteFileUndo entries to the log returned here. Entries go to
     * whichever log is current when the step runs, so a log set afterwards does not receive them.
     */
    public UndoLog getUndoLog() {
        if (undoLog == null) {
            return UndoLog.DEFAULT;
        }
        return undoLog;
    }

    public BaseInstaller setUndoLog(UndoLog undoLog) {
        this.undoLog = undoLog;
        return this;
    }

    public ExtendedTranslationListener getReporter() {
        if (reporter == null) {
            return ExtendedTranslationListener.NO_OP;
        }
        return reporter;
    }

    public BaseInstaller setReporter(ExtendedTranslationListener reporter) {
        this.reporter = reporter;
        return this;
    }

    public ServerSettings getSettings() {
        if (settings == null) {
            return ServerSettings.DEFAULT;
        }
        return settings;
    }

    public BaseInstaller setSettings(ServerSettings settings) {
        this.settings = settings;
        return this;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public BaseInstaller setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    /**
     * prepareInstallation passes this value both when acquiring the lock and when shutting the
     * daemon down. stopStubDaemon uses ConflictOptions.DEFAULT instead.
     */
    public ConflictOptions getShutdownReporter() {
        if (shutdownReporter == null) {
            return ConflictOptions.DEFAULT;
        }
        return shutdownReporter;
    }

    /**
     * Unlike the other setters this one returns void, so it cannot be part of a setter chain.
     */
    public void setShutdownReporter(ConflictOptions shutdownReporter) {
        this.shutdownReporter = shutdownReporter;
    }

    public ConflictPolicy getPolicy() {
        if (policy == null) {
            return ConflictPolicy.DEFAULT;
        }
        return policy;
    }

    public BaseInstaller setPolicy(ConflictPolicy policy) {
        this.policy = policy;
        return this;
    }

    /**
     * The constructor calls this, so a new installer starts quiet and verbose, translates,
     * skips verify, and has no minimal revision (-1).
     */
    public BaseInstaller resetDefaults() {
        return this
                .setQuiet(true)
                .setValidateLayout(true)
                .setTranslate(true)
                .setForceRecover(false)
                .setRefetch(false)
                .setForceRebuild(false)
                .setSkipVerify(true)
                .setMinRevision(-1L)
                .setUndoLog(UndoLog.DEFAULT)
                .setReporter(ExtendedTranslationListener.NO_OP)
                .setSettings(ServerSettings.DEFAULT)
                .setVerbose(true)
                .setPolicy(ConflictPolicy.DEFAULT);
    }

    /**
     * Only the translate, policy, recovery and refetch options are taken from the command line;
     * everything else keeps its current value.
     */
    public BaseInstaller applyOptions(ExtraOptions options) {
        // The server settings are copied as well, and the translate flag is the negation of the
        // no-translate option. Flags not touched here, such as forceRebuild, minRevision and
        // skipVerify, keep their values.
        return setSettings(options.getSettings())
                .setTranslate(!options.isNoTranslate())
                .setPolicy(options.getPolicy())
                .setForceRecover(options.isForceRecover())
                .setRefetch(options.isRefetch())
                ;
    }

    /**
     * The message depends on the direction. SVN_TO_GIT gets the push-rejected message and any
     * other direction gets the commit-rejected message. The two boolean flags match the direction,
     * and both are false for a direction that is neither of the two. The saved file is registered
     * for deletion on undo, so a rolled-back install leaves no report behind.
     */
    protected ErrorReport createInstallationReport(@NotNull SvnGitSettings settings, @NotNull SyncDirection direction) {
        File errorReportFile = settings.getErrorReportFile();

        boolean svnToGit = direction == SyncDirection.SVN_TO_GIT;
        boolean gitToSvn = direction == SyncDirection.GIT_TO_SVN;

        String errorMessage;
        if (!svnToGit) {
            errorMessage = ReportMessages.buildCommitRejectedMessage();
        } else {
            errorMessage = ReportMessages.buildPushRejectedMessage();
        }
        ErrorReport result = ErrorReport.fromMessage(errorMessage, gitToSvn, svnToGit);
        result.save(errorReportFile);
        getUndoLog().add(new DeleteFileUndo(errorReportFile));
        Logger2.getInstance().info("Created installation report:\n%s", result);
        return result;
    }

    /**
     * Writes a report with both direction flags false. prepareInstallation calls this only when no
     * report file exists yet, and the undo log removes the file again on rollback.
     */
    protected ErrorReport createUpdateReport(@NotNull SvnGitSettings settings) {
        File errorReportFile = settings.getErrorReportFile();
        ErrorReport result = ErrorReport.fromMessage(ReportMessages.buildOperationRejectedMessage(), false, false);
        result.save(errorReportFile);
        getUndoLog().add(new DeleteFileUndo(errorReportFile));
        Logger2.getInstance().info("Updated installation report:\n%s", result);
        return result;
    }

    /**
     * A failed delete does not abort the caller. It is logged and passed to the reporter through
     * onTargetFailed.
     */
    protected void deleteErrorReport(@NotNull SvnGitSettings settings) {
        File errorReportFile = settings.getErrorReportFile();
        try {
            FileUtil.delete(errorReportFile);
            Logger2.getInstance().info("Deleted error report '%s'", errorReportFile);
        } catch (GitKitException2 e) {
            Logger2.getInstance().warn(e);
            getReporter().onTargetFailed(errorReportFile);
        }
    }

    @SneakyThrows
    protected void copyUserHooks(@NotNull FileBackup fileBackup, @NotNull WorkspaceLayout hookConfig) {
        File prehook = hookConfig.getPreReceiveHook();
        File posthook = hookConfig.getPostReceiveHook();
        if (prehook == null && posthook == null) {
            return;
        }

        // The original repository recorded in the backup is inspected to find where its own hooks
        // lived, because the user's hooks were backed up next to those files.
        RepositoryKey ref = RepositoryKey.of(fileBackup.getOriginal());
        WorkspaceLayout config = getEnvironment().getGitInspector().inspect(ref);
        File gitPrehook = config.getPreReceiveHook();
        try {
            if (gitPrehook != null && prehook != null) {
                // Both paths are backup-file locations. The user's backed-up hook beside the
                // original Git hook is copied to the backup location beside the new hook, but only
                // when it is a regular file.
                File userPreHook = HookInstaller.getBackupFile(gitPrehook);
                File svngitPreHook = HookInstaller.getBackupFile(prehook);
                if (userPreHook.isFile()) {
                    // Requires the destination backup to be absent, so an existing backup beside
                    // the new hook is never overwritten by this copy.
                    Log.require(!svngitPreHook.exists());
                    Logger2.getInstance().info("Copying user pre-receive hook from '%s' to '%s'.", gitPrehook, prehook);
                    SVNFileUtil.copyFile(userPreHook, svngitPreHook, true);
                }
            }

            // The post-receive hook follows the same rule as the pre-receive one, and each hook is
            // handled independently when only one of the pair is present.
            File gitPostHook = config.getPostReceiveHook();
            if (gitPostHook != null && posthook != null) {
                File userPostHook = HookInstaller.getBackupFile(gitPostHook);
                File svngitPostHook = HookInstaller.getBackupFile(posthook);
                if (userPostHook.isFile()) {
                    Log.require(!svngitPostHook.exists());
                    Logger2.getInstance().info("Copying user post-receive hook from '%s' to '%s'.", gitPostHook, posthook);
                    SVNFileUtil.copyFile(userPostHook, svngitPostHook, true);
                }
            }
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    protected void verifyExistingReport() throws TranslatorException {
        // Without a state file there is no earlier installation, so there is no report to check.
        if (!getRepoSettings().getStateFile().isFile()) {
            return;
        }
        SvnGitSettings settings = SettingsLoader.loadFromSource(getRepoSettings().getSettingsSource());
        File errorReportFile = settings.getErrorReportFile();
        ErrorReport errorReport = ErrorReport.load(errorReportFile);
        // Passes when there is no report, or when the report carries a version. Only a loaded
        // report without a version blocks the run, and the message is built from that report.
        if (errorReport == null || errorReport.getVersion() != null) {
            return;
        }

        throw FormattedException.create(ReportMessages.buildPreviousErrorMessage(errorReportFile, errorReport));
    }

    /**
     * The report is read before it is deleted, because the delete removes what onError needs to
     * receive. A load failure is only logged, so the delete still happens and onError may then
     * receive null.
     */
    protected void cleanupErrorReport(@NotNull SvnGitSettings settings) {
        File errorReportFile = settings.getErrorReportFile();
        boolean failRecorded = false;
        ErrorReport errorReport = null;
        if (errorReportFile.isFile()) {
            try {
                errorReport = ErrorReport.load(errorReportFile);
            } catch (Throwable th) {
                Logger2.getInstance().warn(th);
            }
            try {
                FileUtil.delete(errorReportFile);
            } catch (GitKitException2 th) {
                Logger2.getInstance().warn(th);
            }
            // Set only when a report file existed and is gone after the delete. A failed delete
            // therefore stays silent toward the reporter.
            failRecorded = !errorReportFile.isFile();
        }
        if (failRecorded) {
            getReporter().onError(errorReport);
        }
    }

    /**
     * Finds the license directory from the settings source when a state file exists, or otherwise
     * from the config section when a license file exists. onDetach is called only when the license
     * store file exists and is bound to this repository root.
     */
    protected void restoreFromBackup(ExtendedTranslationListener listener) {
        File licenseDirectory = null;
        if (getRepoSettings().getStateFile().isFile()) {
            SvnGitSettings settings = SettingsLoader.loadFromSource(getRepoSettings().getSettingsSource());
            licenseDirectory = settings.getDaemon().getLicenseDirectory();
        } else if (getRepoSettings().getLicenseFile().isFile()) {
            SvnGitSettings settings = SettingsLoader.loadFromSource(getRepoSettings().getConfigSection());
            licenseDirectory = settings.getDaemon().getLicenseDirectory();
        }
        if (licenseDirectory != null) {
            LicenseStore store = new LicenseStore(licenseDirectory);
            if (store.getFile().isFile() && new HooksInstaller(store.getFile()).isBoundTo(getRootDirectory())) {
                listener.onDetach(store);
            }
        }

    }

    /**
     * Mirror of restoreFromBackup. It loads the store, binds its file to the root directory and
     * then reports onAttach. A null license directory makes this a no-op.
     */
    protected void backupLicense(ExtendedTranslationListener listener) {
        File directory = getContext().getRepositoryInfo().getDaemon().getLicenseDirectory();
        if (directory != null) {
            LicenseStore store = new LicenseStore(directory);
            store.load();
            new HooksInstaller(store.getFile()).bindTo(getRootDirectory());
            listener.onAttach(store);
        }
    }

    /**
     * Returns true only when this call created a new update report. With no state file, or
     * settings that fail to load, it just records state and returns false. Otherwise, under an
     * exclusive lock, it stops the daemon, compares configs when required, records state and
     * deletes the pid file. The lock is released in finally even when a check throws.
     */
    protected boolean prepareInstallation() throws TranslatorException {
        File file = getRepoSettings().getStateFile();
        if (!file.isFile()) {
            getContext().recordState(getUndoLog(), CancelCheck.DEFAULT);
            return false;
        }

        SvnGitSettings settings = null;

        // A load failure is swallowed on purpose, so unreadable settings are treated like a fresh
        // installation rather than ending the run.
        try {
            settings = getContext().getRepositoryInfo();
        } catch (TranslatorException e) {
            settings = null;
        }
        if (settings == null) {
            getContext().recordState(getUndoLog(), CancelCheck.DEFAULT);
            return false;
        }

        File errorReportFile = settings.getErrorReportFile();
        boolean errorRecorded = false;
        // An existing report from an earlier run is left in place, and errorRecorded stays false
        // in that case.
        if (!errorReportFile.isFile()) {
            createUpdateReport(settings);
            errorRecorded = true;
        }

        // A null lock fails the run. Apart from the report just created, nothing has been changed
        // yet at this point.
        org.tmatesoft.translator.process.ExclusiveLock lock = getContext().acquireLock(settings.getDaemon(), getShutdownReporter(), getPolicy());
        if (lock == null) {
            throw FormattedException.create("Failed to obtain exclusive lock on '%s'.", getContext().getDirectory());
        }
        try {
            DaemonClient stopClient = new DaemonClient(settings.getDaemon(), getRepoSettings().getDirectory(), getEnvironment(), getPolicy(), "shutdown command");
            // The daemon is shut down with a 30000 timeout before the config comparison and state
            // recording, so it is not running while state is replaced.
            stopClient.shutdown(true, 30000L, getShutdownReporter());

            // Config changes are checked only without rebuild and without a minimal revision. For
            // example, forceRebuild=false with minRevision=-1 checks, while minRevision=5 or
            // forceRebuild=true skips the check.
            boolean checkChanges = !isForceRebuild() && getMinRevision() < 0;
            if (checkChanges) {
                ConfigSection configSection = getRepoSettings().getConfigSection();
                SvnGitSettings configSettings = SettingsLoader.loadFromSource(configSection);
                File currentConfig = configSection.getFile();
                checkConfigChanges(configSettings, settings, configSection, currentConfig, getPolicy());
            }
            // CancelCheck receives the inverse of checkChanges, so it is true exactly when the
            // comparison was skipped.
            getContext().recordState(getUndoLog(), new CancelCheck(!checkChanges));

            File pidFile = settings.getDaemon().getPidFile();
            PidFile pidFile2 = new PidFile(pidFile);
            // The pid file must really disappear. If it still exists after delete, the run fails
            // while the lock is still held.
            pidFile2.delete();
            if (pidFile2.exists()) {
                throw TranslatorException.create("Failed to delete pid file '%s'", pidFile);
            }
        } finally {
            lock.release();
        }
        return errorRecorded;
    }

    @Nullable
    protected CommandDaemon stopStubDaemon(SvnGitSettings settings) throws TranslatorException {
        if (!isValidateLayout()) {
            return null;
        }

        org.tmatesoft.translator.process.ExclusiveLock lock = getContext().acquireLock(settings.getDaemon(), ConflictOptions.DEFAULT, getPolicy());
        if (lock == null) {
            throw FormattedException.create("Failed to obtain exclusive lock on '%s'.", getContext().getDirectory());
        }
        try {
            DaemonClient stopClient = new DaemonClient(settings.getDaemon(), getRepoSettings().getDirectory(), getEnvironment(), getPolicy(), "shutdown command");
            stopClient.shutdown(true, 30000L, ConflictOptions.DEFAULT);

            File pidFile = settings.getDaemon().getPidFile();
            PidFile pidFile2 = new PidFile(pidFile);
            pidFile2.delete();
            if (pidFile2.exists()) {
                throw TranslatorException.create("Failed to delete pid file '%s'", pidFile);
            }
            return DaemonJobs.launch((Platform2) getEnvironment(), settings.getDaemon());
        } finally {
            lock.release();
        }
    }

    /**
     * Accepts null, so the result of stopStubDaemon can be passed in directly. Any failure is
     * logged and not rethrown, so cleanup code that follows still runs.
     */
    protected void shutdownDaemon(CommandDaemon monitor) {
        if (monitor == null) {
            return;
        }
        try {
            monitor.requestShutdown(true, ShutdownReason.UNKNOWN);
        } catch (Throwable th) {
            Logger2.getInstance().warn(th, "Failed to shutdown stub daemon");
        }
    }

    /**
     * When there is no key name, or the key is not in the config, a trial license is asked for
     * (createTrialLicense makes no key: it refuses with a licence violation, so the install fails);
     * validation errors of the registration are reported instead of thrown. Otherwise the registry
     * update is best effort and only logged when it fails.
     */
    protected void updateLicense(RepositorySettings license) throws TranslatorException {
        // Trial and early-access end dates are read once and passed to the reporter in both
        // branches.
        String keyName = license.getKeyName();
        LicenseInfo licenseInfo = getContext().getLicenseInfo();
        Date trialEnd = licenseInfo.getTrialEndDate();
        Date eapEnd = licenseInfo.getEapEndDate();
        if (keyName == null || !license.containsKey(keyName)) {

            License syncContext = getContext().createTrialLicense();

            RegistrationTask state = getContext().createProcessState();
            state.setMode(SyncMode.DEFAULT);
            state.setRegistrationKey(syncContext);
            state.setForce(true);
            // The verify flag of the registration task is set from the skip-verify option as it
            // stands.
            state.setVerify(isSkipVerify());
            try {
                state.register();
                getReporter().onRegistrationKey(syncContext, trialEnd, eapEnd);
            } catch (InvalidRegistrationException ve) {
                getReporter().onLicenseViolations(ve.getDetails());
            }

        } else {
            // The registry update runs only when skip-verify is set, and any throwable from it is
            // logged rather than propagated.
            if (isSkipVerify()) {
                try {
                    updateLicenseRegistry();
                } catch (Throwable th) {
                    Logger2.getInstance().warn(th, "Failed to update license registry");
                }
            }
            // For an existing key the reporter gets a null key, and only when that key is
            // registered.
            if (license.isRegistered(keyName)) {
                getReporter().onRegistrationKey(null, trialEnd, eapEnd);
            }
        }
    }

    /**
     * Quietly returns when the source has no key name, when there is no sync root, or when the
     * registry record is not writable or the repository's config is not enabled. A missing
     * repository id is taken from the context and stored back into the source before it is used.
     */
    private void updateLicenseRegistry() throws TranslatorException {
        RepositorySettings source = getContext().getLicenseDetails();
        String keyName = source.getKeyName();
        if (keyName == null) {
            return;
        }
        RepositoryId repositoryId = source.getRepositoryId();
        if (repositoryId == null) {
            repositoryId = getContext().getRepositoryId();
            source.setRepositoryId(repositoryId);
        }
        RegistryUrl root = getEnvironment().getSyncRoot();
        if (root == null) {
            return;
        }

        SyncGroup group = getEnvironment().getSyncGroup(root);
        LicenseRecord record = group.getRecord(keyName);
        RepositorySettings config = group.getConfig(repositoryId);
        if (!record.isWritable() || !config.isEnabled()) {
            return;
        }

        // Order matters: reload the record, enable the config, fix its key name, update the
        // record, save, and then disable the config again. The source is attached to the root and
        // disabled only after the record has been saved.
        record.reload();
        config.enable();

        // The key name is rewritten only when it differs, so an unchanged config keeps its current
        // value.
        if (!keyName.equals(config.getKeyName())) {
            config.setKeyName(source);
        }

        record.update(source, keyName);
        // The source is added only when its repository id is not listed yet, which avoids a
        // duplicate entry after the update.
        if (!record.getRepositoryIds().contains(repositoryId)) {
            record.add(source);
        }
        record.save();
        config.disable();

        source.attach(root);
        source.disable();
    }

    @SneakyThrows
    protected void deleteLicenseReport() {
        // Does nothing when the config lists no repository ids. A delete failure is wrapped in
        // TranslatorException and escapes through @SneakyThrows.
        if (getContext().getConfig().getRepositoryIds().isEmpty()) {
            return;
        }
        try {
            File reportFile = getRepoSettings().getLicenseReportFile();
            FileUtil.delete(reportFile);
            Logger2.getInstance().info("Deleted license report '%s'", reportFile);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Adds this repository's id if it is missing. The trial start date and revision are set only
     * the first time, so a rerun keeps the original values, and any trial end date is cleared on
     * every call.
     */
    protected void initLicenseInfo(long revision, RepositorySettings config) {
        RepositoryId repositoryId = getContext().getRepositoryId();
        if (!config.getRepositoryIds().contains(repositoryId)) {
            config.addRepositoryId(repositoryId);
        }
        Date today = new Date();
        if (config.getTrialStart() == null) {
            config.setTrialStart(today);
            config.setTrialRevision(revision);
        }
        if (config.getTrialEnd() != null) {
            config.setTrialEnd((Date) null);
        }
    }

    /**
     * Prunes the Git directory of every location that the context builds from the given settings.
     * An exception from prune stops the loop at that location.
     */
    protected void finishJobs(SvnGitSettings settings) throws TranslatorException {
        for (TranslationLocation location : getContext().createLocations(settings)) {
            getContext().getRepositoryFactory().prune(location.getGitDir());
        }
    }

    /**
     * Returns true when the installed daemon version equals the current one. With ignoreMismatch
     * it returns the comparison result instead of throwing. Otherwise it throws one message when
     * no daemon binaries are found and another that names both versions. For example, no binaries
     * with ignoreMismatch=false throws the "no daemon binaries" message.
     */
    public static boolean checkDaemonVersion(@NotNull File binaryDir, boolean ignoreMismatch) throws TranslatorException {
        Version daemonVersion = Version.loadFrom(binaryDir);
        Version currentVersion = Version.getInstance();
        boolean matches = daemonVersion != null &&
                daemonVersion.compareVersions(currentVersion) == 0;
        if (matches || ignoreMismatch) {
            return matches;
        }
        if (daemonVersion == null) {
            throw TranslatorException.create("Unable to install hooks: no daemon binaries are installed");
        }
        throw TranslatorException.create("Unable to install hooks: currently installed daemon version %s#%s doesn't match current %s version %s#%s",
                daemonVersion.getBuildVersion(), daemonVersion.getBuildNumber(),
                currentVersion.getReadableName(), currentVersion.getBuildVersion(), currentVersion.getBuildNumber());
    }

    private void checkConfigChanges(SvnGitSettings newSettings, SvnGitSettings oldSettings, ConfigSection configSection, File currentConfig, @NotNull ConflictPolicy policy) throws TranslatorException {
        Set<LocationOptions> newLocations = newSettings.getRepositories();
        Set<LocationOptions> oldLocations = oldSettings.getRepositories();
        // A quick size check rejects configs with fewer locations. Equal or larger sets still go
        // through the per-path checks below.
        if (oldLocations.size() > newLocations.size()) {
            throw FormattedException.create("Unable to activate config '%s': locations removal is not permitted", currentConfig);
        }
        // Holds the union of path prefixes from both sides. If two locations on one side share a
        // prefix, the later one replaces the earlier one in that side's index.
        Set<String> paths = new HashSet<>();

        Map<String, LocationOptions> newIndex = new HashMap<>();
        Map<String, LocationOptions> oldIndex = new HashMap<>();

        for (LocationOptions options : newLocations) {
            paths.add(options.getPathPrefix());
            newIndex.put(options.getPathPrefix(), options);
        }
        for (LocationOptions options : oldLocations) {
            paths.add(options.getPathPrefix());
            oldIndex.put(options.getPathPrefix(), options);
        }
        for (String path : paths) {
            LocationOptions newLocation = newIndex.get(path);
            LocationOptions oldLocation = oldIndex.get(path);
            // A path that exists only in the new config is a new location and is accepted without
            // checks. Every old path must still exist and its mapping must pass activateMapping.
            // Iteration order over the HashSet is not defined, so when several paths fail, which
            // one is reported first is not fixed.
            if (oldLocation == null) {
                continue;
            }
            if (newLocation == null) {
                throw FormattedException.create("Unable to activate config '%s': location removal is not permitted", currentConfig);
            }
            TranslationLocation newTranslation = getContext().createLocation(newSettings, newLocation);
            TranslationLocation oldTranslation = getContext().createLocation(oldSettings, oldLocation);
            activateMapping(newTranslation, oldTranslation, configSection.getSection(path), currentConfig, policy);
        }
    }

    /**
     * Without refetch the full layout is compared across history. With refetch the method
     * only makes sure that every existing Git ref still matches a branch pattern. Migration
     * happens before the skip, exclude, option and attribute checks, so if one of those later
     * checks throws, migrateLocation has already been called.
     */
    private void activateMapping(TranslationLocation newSettings, TranslationLocation oldSettings, TranslatorSettings translatorSettings, File currentConfig, @NotNull ConflictPolicy policy) throws TranslatorException {
        if (!isRefetch()) {
            checkLayoutChanges(newSettings.getGitConfig(), newSettings.getLocation(), oldSettings.getGitConfig(), oldSettings.getLocation(), translatorSettings, currentConfig, policy);
        } else {
            checkBranchPatterns(newSettings, oldSettings, translatorSettings, currentConfig);
        }
        // Migration is applied to the new location using the repository settings of this installer
        // before the remaining checks run.
        AbstractRepositoryConfigurator.migrateLocation(newSettings.getGitConfig(), getRepoSettings(), newSettings.getLocation(), oldSettings.getLocation());
        checkSkipPatterns(newSettings.getGitConfig(), newSettings.getLocation(), oldSettings.getGitConfig(), oldSettings.getLocation(), translatorSettings, currentConfig);
        checkExcludePatterns(newSettings.getGitConfig(), newSettings.getLocation(), oldSettings.getGitConfig(), oldSettings.getLocation(), translatorSettings, currentConfig);
        checkOptionChanges(newSettings.getLocation(), oldSettings.getLocation(), currentConfig);
        checkAttributeChanges(newSettings.getLocation(), oldSettings.getLocation(), currentConfig);
    }

    /**
     * Any change to EOL processing is rejected. For ignores, only turning processing on is
     * rejected, so turning it off is accepted.
     */
    private void checkOptionChanges(LocationOptions newSettings, LocationOptions oldSettings, File currentConfig) throws TranslatorException {
        if (newSettings.isProcessEols() != oldSettings.isProcessEols()) {
            throw FormattedException.create("Unable to activate configuration file '%s':\n" +
                    "'%s' option can't be changed on the fly.\n" +
                    "Revert the changes and rerun the command, or force rebuild with '--rebuild' option.",
                    currentConfig, OptionName.EOL_OPTION);
        }
        if (newSettings.isProcessIgnores() && !oldSettings.isProcessIgnores()) {
            throw FormattedException.create("Unable to activate configuration file '%s':\n" +
                    "'%s' option can't be enabled on the fly.\n" +
                    "Revert the changes and rerun the command, or force rebuild with '--rebuild' option.",
                    currentConfig, OptionName.IGNORES_OPTION);
        }
    }

    @SneakyThrows
    private void checkAttributeChanges(LocationOptions newSettings, LocationOptions oldSettings, File currentConfig) {
        // Objects.equals treats two null encodings as equal. The error message names the ref
        // whitespace replacement key in the default section.
        if (!Objects.equals(newSettings.getPathEncoding(), oldSettings.getPathEncoding())) {
            throw FormattedException.create("Unable to activate configuration file '%s':\n" +
                            "'%s' option can't be changed on the fly.\n" +
                            "Revert the changes and rerun the command, or force rebuild with '--rebuild' option.",
                    currentConfig, TranslatorSettings.REF_WHITESPACE_REPLACEMENT_KEY.withSection(OptionValue.DEFAULT_VALUE));
        }
    }

    @SneakyThrows
    private void checkLayoutChanges(SvnGitSettings newGitSettings, LocationOptions newSettings, SvnGitSettings oldGitSettings, LocationOptions oldSettings, TranslatorSettings ss, File currentConfig, @NotNull ConflictPolicy policy) {
        // Equal layouts return at once. Otherwise findDifference scans history and returns the
        // first differing path, writing its revision into the one-element array that acts as an
        // out parameter. A null result means the layouts never differ in effect, so the change is
        // accepted. Any real difference always ends in an exception, whose message names the first
        // failing category.
        org.tmatesoft.translator.chook.RepositoryLayout newLayout = newSettings.getLayout();
        org.tmatesoft.translator.chook.RepositoryLayout oldLayout = oldSettings.getLayout();

        TranslationLocation location = getContext().createLocation(newGitSettings, newSettings);
        if (newLayout.equals(oldLayout)) {
            return;
        }
        long[] mappingRevision = new long[1];
        String firstDifferent = location.findDifference(newLayout, oldLayout, mappingRevision, policy);
        if (firstDifferent == null) {
            // no more differences, can activate
            return;
        }
        Logger2.getInstance().info("Cannot update repository layout, at revision %s there's an effective difference between old and new layout at path '%s'", mappingRevision[0], firstDifferent);

        // Keys are paths with one leading and one trailing slash trimmed, so "/trunk/" and "trunk"
        // are treated as the same mapping.
        Map<String, BranchBinding> newFinalLayout = indexMappingsByPath(newSettings.getLayout().getLayoutPaths());
        Map<String, BranchBinding> oldFinalLayout = indexMappingsByPath(oldSettings.getLayout().getLayoutPaths());
        Set<String> allPaths = new LinkedHashSet<>();
        allPaths.addAll(newFinalLayout.keySet());
        allPaths.addAll(oldFinalLayout.keySet());
        Set<BranchBinding> removedMappings = new LinkedHashSet<>();
        Set<BranchBinding> addedMappings = new LinkedHashSet<>();
        Set<String> modifiedPaths = new LinkedHashSet<>();
        for (String path : allPaths) {
            BranchBinding oldMapping = oldFinalLayout.get(path);
            BranchBinding newMapping = newFinalLayout.get(path);
            // A path present on both sides counts as modified only when its Git reference differs.
            // An identical reference is not reported here.
            if (oldMapping != null && newMapping != null) {
                if (!oldMapping.getGitReference().equals(newMapping.getGitReference())) {
                    modifiedPaths.add(path);
                }
                continue;
            }
            if (oldMapping != null && newMapping == null) {
                removedMappings.add(oldMapping);
                continue;
            }
            if (oldMapping == null && newMapping != null) {
                addedMappings.add(newMapping);
            }
        }
        // Categories are reported in a fixed order: modified mappings, then removed, then added,
        // then branch and tag pattern changes, then the catch-all message. Only the first
        // non-empty category reaches the user.
        if (!modifiedPaths.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String modifiedPath : modifiedPaths) {
                BranchBinding oldMapping = oldFinalLayout.get(modifiedPath);
                BranchBinding newMapping = newFinalLayout.get(modifiedPath);
                stringBuilder.append("\t  ").append(oldMapping).append(" => ").append(newMapping).append('\n');
            }
            throw ContextException.create("Unable to activate configuration file '%s'.\n" +
                    "The following active mappings have been modified in %s section:\n" +
                    "%s" +
                    "Modification of existing active mappings could not be applied.\n" +
                    "Revert these modifications and run 'install' command, or force rebuild with '--rebuild' option.", currentConfig, ss.getSectionName(), stringBuilder);
        }
        if (!removedMappings.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (BranchBinding removedMapping : removedMappings) {
                stringBuilder.append("\t  ").append(removedMapping).append('\n');
            }
            throw ContextException.create("Unable to activate configuration file '%s':\n" +
                    "The following new mappings have been removed from %s section:\n" +
                    "%s" +
                    "Only branches that are not yet present in Subversion history could be removed.\n" +
                    "Revert these deletions and run 'install' command, or force rebuild with '--rebuild' option.", currentConfig, ss.getSectionName(), stringBuilder);
        }
        if (!addedMappings.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (BranchBinding addedMapping : addedMappings) {
                stringBuilder.append("\t  ").append(addedMapping).append('\n');
            }
            throw ContextException.create("Unable to activate configuration file '%s':\n" +
                    "The following new mappings have been added to %s section:\n" +
                    "%s" +
                    "Only branches that are not yet present in Subversion history could be added.\n" +
                    "Revert these additions and run 'install' command, or force rebuild with '--rebuild' option.", currentConfig, ss.getSectionName(), stringBuilder);
        }

        // Check differences in include/exclude patterns
        final Set<String> newIncludePatterns = new HashSet<>(newSettings.getLayout().getExcludedBranches());
        final Set<String> oldIncludePatterns = new HashSet<>(oldSettings.getLayout().getExcludedBranches());
        final Set<String> newExcludePatterns = new HashSet<>(newSettings.getLayout().getTagExcludes());
        final Set<String> oldExcludePatterns = new HashSet<>(oldSettings.getLayout().getTagExcludes());

        if (!(newIncludePatterns.equals(oldIncludePatterns) && newExcludePatterns.equals(oldExcludePatterns))) {
            if (!newIncludePatterns.equals(oldIncludePatterns)) {
                // Set differences work like this: old {a,b} and new {b,c} give added {c} and
                // removed {a}. Additions throw first, so removals are reported only when nothing
                // was added.
                Set<String> addedIncludePatterns = new HashSet<>(newIncludePatterns);
                Set<String> removedIncludePatterns = new HashSet<>(oldIncludePatterns);
                addedIncludePatterns.removeAll(oldIncludePatterns);
                removedIncludePatterns.removeAll(newIncludePatterns);

                if (addedIncludePatterns.size() > 0) {
                    throw ContextException.create("Unable to activate configuration file '%s':\n" +
                                    "The following patterns have been added to '%s' option:\n" +
                                    "%s" +
                                    "Revert these additions and run 'install' command, or force rebuild with '--rebuild' option.",
                            currentConfig, TranslatorSettings.EXCLUDE_BRANCHES_KEY.getName(),
                            formatPathList(addedIncludePatterns));
                }
                if (removedIncludePatterns.size() > 0) {
                    throw ContextException.create("Unable to activate configuration file '%s':\n" +
                                    "The following patterns have been removed from '%s' option:\n" +
                                    "%s" +
                                    "Revert these removals and run 'install' command, or force rebuild with '--rebuild' option.",
                            currentConfig, TranslatorSettings.EXCLUDE_BRANCHES_KEY.getName(),
                            formatPathList(removedIncludePatterns));
                }
            }
            if (!newExcludePatterns.equals(oldExcludePatterns)) {
                Set<String> addedExcludePatterns = new HashSet<>(newExcludePatterns);
                Set<String> removedExcludePatterns = new HashSet<>(oldExcludePatterns);
                addedExcludePatterns.removeAll(oldExcludePatterns);
                removedExcludePatterns.removeAll(newExcludePatterns);
                if (addedExcludePatterns.size() > 0) {
                    throw ContextException.create("Unable to activate configuration file '%s':\n" +
                                    "The following patterns have been added to '%s' option:\n" +
                                    "%s" +
                                    "Revert these additions and run 'install' command, or force rebuild with '--rebuild' option.",
                            currentConfig, TranslatorSettings.EXCLUDE_TAGS_KEY.getName(),
                            formatPathList(addedExcludePatterns));
                }
                if (removedExcludePatterns.size() > 0) {
                    throw ContextException.create("Unable to activate configuration file '%s':\n" +
                                    "The following patterns have been removed from '%s' option:\n" +
                                    "%s" +
                                    "Revert these removals and run 'install' command, or force rebuild with '--rebuild' option.",
                            currentConfig, TranslatorSettings.EXCLUDE_TAGS_KEY.getName(),
                            formatPathList(removedExcludePatterns));
                }
            }
        }

        // any other effective layout difference is rejected
        StringBuilder stringBuilder = new StringBuilder();
        for (BranchBinding mapping : oldSettings.getLayout().getLayoutPaths()) {
            stringBuilder.append("\t  ").append(mapping).append('\n');
        }
        throw ContextException.create("Unable to activate configuration file '%s':\n" +
                "The following patterns were modified or reordered in %s section:\n" +
                "%s" +
                "Only branches that are not yet present in Subversion history could be removed.\n" +
                "Revert these deletions and run 'install' command, or force rebuild with '--rebuild' option.", currentConfig, ss.getSectionName(), stringBuilder);
    }

    @SneakyThrows
    private void checkBranchPatterns(TranslationLocation newSettings, TranslationLocation oldSettings, TranslatorSettings ss, File currentConfig) {
        // Opens the Git repository bound to the new location and lists its refs. A ref matched by
        // the old branch mapping but not by the new one is rejected. Refs matched by neither
        // mapping, or only by the new one, pass. The repository is always closed in finally, and
        // the wrapper is closed too when it was created.
        BranchInfo newLayout = newSettings.getLocation().getLayout().buildMapping();
        BranchInfo oldLayout = oldSettings.getLocation().getLayout().buildMapping();

        RepositoryKey gitDir = newSettings.getGitDir();

        GitSvnRepository context = null;
        Repository repository = getContext().getRepositoryFactory().openRepository(gitDir, false);
        WorkspaceLayout config = getContext().getRepositoryFactory().layoutFor(gitDir);
        File gitDirPath = getContext().getRepositoryFactory().getDirectory(gitDir);
        try {
            context = GitSvnRepository.wrap(repository, gitDirPath, null, com.miratra.svngitkit.core.fetch.Config2.DEFAULT, true, true,
                    getContext().getRepositoryFactory().createContext(gitDir, newSettings.getGitConfig()));
            // The note mapping store is installed as commit handler on the wrapper before the refs
            // are listed.
            NoteMappingStore noteMappingStore = new NoteMappingStore(context, gitDir, config, newSettings.getLocation().isCleanStaleRefLocks(), HookOptions.DEFAULT);
            context.setCommitHandler(noteMappingStore);
            for (Ref2 refName : context.listRefs()) {
                if (oldLayout.findRefSpecForPath(refName) != null && newLayout.findRefSpecForPath(refName) == null) {
                    throw ContextException.create("Unable to activate configuration file '%s':\n" +
                            "New branches mapping patterns should fully include original branches patterns\n" +
                            "Fix the patterns or revert its changes and rerun the command.", currentConfig);
                }
            }
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        } finally {
            repository.close();
            if (context != null) {
                context.close();
            }
        }
    }

    private void checkSkipPatterns(SvnGitSettings newGitSettings, LocationOptions newSettings, SvnGitSettings oldGitSettings, LocationOptions oldSettings, TranslatorSettings ss, File currentConfig) throws TranslatorException {
        // Removing any auth-name entry is rejected and adding entries is allowed. List.removeAll
        // drops every occurrence, so duplicates in the old list are reported once per remaining
        // entry.
        List<String> newSkip = newSettings.getAuthNames();
        List<String> oldSkip = oldSettings.getAuthNames();
        List<String> removed = new ArrayList<>();
        removed.addAll(oldSkip);
        removed.removeAll(newSkip);
        if (!removed.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String skip : removed) {
                stringBuilder.append("\t  ").append(skip).append('\n');
            }
            OptionName optionName = ss.getOption(TranslatorSettings.SKIP_KEY);
            throw FormattedException.create("Unable to activate configuration file '%s':\n" +
                    "The following skip patterns have been removed from '%s' option:\n" +
                    "%s" +
                    "Removal of existing active skip patterns could not be applied.\n" +
                    "Revert these removals and run 'install' command, or force rebuild with '--rebuild' option.", currentConfig, optionName, stringBuilder);
        }
    }

    private void checkExcludePatterns(SvnGitSettings newGitSettings, LocationOptions newSettings, SvnGitSettings oldGitSettings, LocationOptions oldSettings, TranslatorSettings ss, File currentConfig) throws TranslatorException {
        // Removing any path exclude is rejected and adding one is allowed. Removing includes is
        // rejected only when the new include list is empty, and adding includes only when the old
        // list was not empty. Examples: old [a], new [] throws; old [a,b], new [a] passes; old [],
        // new [a] passes; old [a], new [a,c] throws.
        List<String> newIncludeLogPath = newSettings.getIncludePatterns();
        List<String> oldIncludeLogPath = oldSettings.getIncludePatterns();
        List<String> newExcludeLogPath = newSettings.getExcludePatterns();
        List<String> oldExcludeLogPath = oldSettings.getExcludePatterns();

        // in old, not in new
        Set<String> removedInclude = new HashSet<>(oldIncludeLogPath);
        removedInclude.removeAll(newIncludeLogPath);
        // in new, not in old
        Set<String> addedInclude = new HashSet<>(newIncludeLogPath);
        addedInclude.removeAll(oldIncludeLogPath);

        Set<String> removedExclude = new HashSet<>(oldExcludeLogPath);
        removedExclude.removeAll(newExcludeLogPath);
        Set<String> addedExclude = new HashSet<>(newExcludeLogPath);
        addedExclude.removeAll(oldExcludeLogPath);

        if (!removedExclude.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String path : removedExclude) {
                stringBuilder.append("\t  ").append(path).append('\n');
            }
            OptionName optionName = ss.getOption(TranslatorSettings.EXCLUDE_PATH_KEY);
            throw FormattedException.create("Unable to activate configuration file '%s':\n" +
                    "The following path exclude patterns have been removed from '%s' option:\n" +
                    "%s" +
                    "Removal of existing active path exclude patterns could not be applied.\n" +
                    "Revert these removals and run 'install' command, or force rebuild with '--rebuild' option.", currentConfig, optionName, stringBuilder);
        }
        if (!removedInclude.isEmpty() && newIncludeLogPath.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String path : removedInclude) {
                stringBuilder.append("\t  ").append(path).append('\n');
            }
            OptionName optionName = ss.getOption(TranslatorSettings.INCLUDE_PATH_KEY);
            throw FormattedException.create("Unable to activate configuration file '%s':\n" +
                    "The following path include patterns have been removed from '%s' option:\n" +
                    "%s" +
                    "Removal of existing active path include patterns could not be applied.\n" +
                    "Revert these removals and run 'install' command, or force rebuild with '--rebuild' option.", currentConfig, optionName, stringBuilder);
        }
        if (!addedInclude.isEmpty() && !oldIncludeLogPath.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String path : addedInclude) {
                stringBuilder.append("\t  ").append(path).append('\n');
            }
            OptionName optionName = ss.getOption(TranslatorSettings.INCLUDE_PATH_KEY);
            throw FormattedException.create("Unable to activate configuration file '%s':\n" +
                    "The following path include patterns have been added to '%s' option:\n" +
                    "%s" +
                    "Addition of active path include patterns could not be applied.\n" +
                    "Revert these additions and run 'install' command, or force rebuild with '--rebuild' option.", currentConfig, optionName, stringBuilder);
        }
    }


    /**
     * A LinkedHashMap keeps the layout order of the mappings. When two mappings trim to the same
     * path, the later one replaces the earlier.
     */
    private Map<String, BranchBinding> indexMappingsByPath(List<BranchBinding> mappings) {
        Map<String, BranchBinding> result = new LinkedHashMap<>();
        for (BranchBinding mapping : mappings) {
            String path = trimSlashes(mapping.getPath());
            result.put(path, mapping);
        }
        return result;
    }

    /**
     * Does nothing when the stored format is current. If the current format is newer than the
     * stored one, the install is refused unless forceRebuild is set. If it is older, the install
     * always fails. A stored format that compares equal but is not current passes silently. A
     * missing binary version only drops the "(version#build)" part of the message.
     */
    protected void checkRepositoryVersion() throws TranslatorException {
        RepositoryFormat licenseState = getContext().getLicenseState();
        RepositoryFormat currentFormat = RepositoryFormat.current;
        if (!licenseState.isCurrent()) {
            Version version = Version.getInstance();
            int formatCompare = currentFormat.compareNumber(licenseState);
            if (formatCompare > 0) {
                if (!isForceRebuild()) {
                    Version binaryVersion = getContext().getBinaryVersion();
                    String versionMessage = binaryVersion == null ? "" : String.format(" (%s#%s)", binaryVersion.getBuildVersion(), binaryVersion.getBuildNumber());
                    throw FormattedException.create("%s installed into repository '%s' is too old" + versionMessage + " and is not compatible with this version " +
                                    "of %s (%s#%s).\n" +
                                    "Run '%s install --rebuild %s' to force upgrade and to rebuild bound Git repositories.",
                            version.getReadableName(), getRootDirectory(), version.getReadableName(), version.getBuildVersion(), version.getBuildNumber(),
                            version.getScriptName(), getRootDirectory());
                }
            } else if (formatCompare < 0) {
                throw FormattedException.create("This version of %s is too old to work with repository at '%s'.\n" +
                                "You need to get a newer %s version. Visit http://%s/download to get newer version of %s.",
                        version.getReadableName(), getRootDirectory(), version.getReadableName(), version.getHost(), version.getReadableName());
            }
        }
    }

    /**
     * Removes at most one leading and one trailing slash. For example, "/trunk/" becomes "trunk",
     * "//a" becomes "/a", and "/" becomes "".
     */
    private static String trimSlashes(@NotNull String path) {
        if (path.startsWith("/")) {
            path = path.substring("/".length());
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    @NotNull
    private static String formatPathList(@NotNull Collection<String> paths) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String path : paths) {
            stringBuilder.append("\t  ").append(path).append('\n');
        }
        return stringBuilder.toString();
    }

    /**
     * Returns null, not an empty list, when the config or its locations cannot be loaded, so
     * callers must handle null separately from "no locations".
     */
    protected List<String> getActivePaths() {
        List<TranslationLocation> mappings;
        try {
            SvnGitSettings settings = getContext().getRepositoryConfig();
            mappings = getContext().createLocations(settings);
        } catch (TranslatorException e) {
            Logger2.getInstance().warn(e);
            return null;
        }
        List<String> currentPaths = new ArrayList<>();
        for (TranslationLocation mapping : mappings) {
            currentPaths.add(mapping.getSummary());
        }
        return currentPaths;
    }

    /**
     * A null pair gives false, and a missing old version forces verification. Otherwise
     * verification is needed when old < 3.2.8 <= new. For example, 3.2.5 to 3.3.0 gives true,
     * 3.2.8 to 3.3.0 gives false, and 3.2.0 to 3.2.7 gives false.
     */
    protected boolean needsVerification(@Nullable VersionPair versions) {
        if (versions == null) {
            return false;
        }
        Version oldVersion = versions.getOldVersion();
        Version newVersion = versions.getNewVersion();
        Logger2.getInstance().info("Checking whether repository verification is needed (old version is '%s', new version is '%s').", oldVersion, newVersion);
        if (oldVersion == null) {
            Logger2.getInstance().debug("No previous installation of binaries or they are corrupted, forcing verification.");
            return true;
        }

        // The boundary version is built with an empty build number, so the comparison is made
        // against the release string alone.
        Version target = Version.fromBuildInfo(VERSION, "");
        boolean needsVerification = oldVersion.compareVersions(target) < 0 &&
                target.compareVersions(newVersion) <= 0;
        if (needsVerification) {
            Logger2.getInstance().info("Binaries upgrade is crossing '%s' boundary, repository verification should be triggered.", VERSION);
        } else {
            Logger2.getInstance().info("Binaries upgrade is NOT crossing '%s' boundary, repository verification should NOT be triggered.", VERSION);
        }
        return needsVerification;
    }
}
