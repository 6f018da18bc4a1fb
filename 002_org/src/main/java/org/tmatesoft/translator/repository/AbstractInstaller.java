/*
 * Prepares a repository for installation or update and checks that a new configuration can be
 * applied to history that has already been translated. Per-run flags and collaborators are set
 * through chained setters, and subclasses implement execute by calling the protected helpers. Any
 * helper that writes a file pushes a matching undo action onto the rollback from getRollback.
 * shutdownRepository is the main path: it loads the installed config, writes an update report,
 * takes an exclusive lock, stops the daemon, compares old and new configs when precise sync is
 * off, records the install status and removes the pid file. The config comparison goes location by
 * location through layout or branch patterns, location, skip patterns, path patterns and option
 * flags, and throws a ContextException with a user-facing message at the first change it refuses.
 */
package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.chook.SyncDirection;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.hook2.CancelCheck;
import org.tmatesoft.translator.process.LockHandle;
import com.miratra.svngitkit.core.fetch.Ref2;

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

import org.tmatesoft.translator.rollback.Rollback;
import org.tmatesoft.translator.rollback.DeleteFileAction;
import org.tmatesoft.translator.config.AbstractConfig;
import org.tmatesoft.translator.config.RepositoryConfigFactory;
import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.shareddaemon.SharedDaemonRepository;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.ErrorReport;

/**
 * Base class for installer commands. Every setter except setShutdownListener returns this, so
 * resetDefaults and applyOptions can build their settings as a single chain of calls.
 */
public abstract class AbstractInstaller {

    /**
     * The repository that every helper delegates to. It is assigned only in the constructor.
     */
    private AbstractRepository context;
    private boolean reportEnabled;
    private boolean keepHistory;
    private boolean forceRecover;
    /**
     * Defaults to -1 through resetDefaults. Any value of 0 or more turns on precise sync in
     * shutdownRepository, which skips the config comparison.
     */
    private long minRevision;
    /**
     * When true, checkConfigLocation checks branch patterns against existing Git refs instead of
     * diffing the layouts over history.
     */
    private boolean refetch;

    private boolean verifyLayout;
    private Rollback rollback;
    private org.tmatesoft.translator.command.ExtendedListener reporter;
    private RepositoryCleaner cleaner;
    private org.tmatesoft.translator.command.ErrorListener shutdownListener;

    protected AbstractInstaller(AbstractRepository context) {
        this.context = context;
        // resetDefaults has to run here so the flags start from their intended values. Without it
        // minRevision would keep the field default of 0, and 0 already counts as a minimal
        // revision in shutdownRepository, which would turn precise sync on.
        this.resetDefaults();
    }

    /**
     * A negative minimal revision turns the check off. Otherwise the call throws when the current
     * revision is below the minimum. For example, with a minimum of 100, revision 99 throws and
     * revision 100 passes. The action word fills the first two message slots and the config file
     * fills the last.
     */
    protected static void checkMinimalRevision(org.tmatesoft.translator.config.LocationOptions options, String action, long currentRevision, File context) throws org.tmatesoft.translator.util.TranslatorException {
        long minimalRevision = options.getMinimalRevision();
        if (minimalRevision < 0) {
            return;
        }
        if (currentRevision < minimalRevision) {
            throw org.tmatesoft.translator.util.ContextException.create("Unable to %s repository: %s revision (%s) is less than minimal revision specified in '%s' config file",
                    action, action, Long.valueOf(currentRevision), context);
        }
    }

    protected AbstractRepository getContext() {
        return context;
    }

    /**
     * Returns false here. Subclasses can override it to report that they support repair.
     */
    protected boolean allowsRepair() {
        return false;
    }

    public abstract void execute() throws org.tmatesoft.translator.util.TranslatorException;

    public RepositoryLocation getRepositoryInfo() {
        return getContext().getSettings();
    }

    public File getRepositoryRoot() {
        return getContext().getRepositoryDir();
    }

    public org.tmatesoft.translator.util.PlatformSupport getOutput() {
        return getContext().getUtil();
    }

    public boolean isReportEnabled() {
        return reportEnabled;
    }

    public AbstractInstaller setReportEnabled(boolean reportEnabled) {
        this.reportEnabled = reportEnabled;
        return this;
    }

    public boolean isKeepHistory() {
        return keepHistory;
    }

    public AbstractInstaller setKeepHistory(boolean keepHistory) {
        this.keepHistory = keepHistory;
        return this;
    }

    public boolean isForceRecover() {
        return forceRecover;
    }

    /**
     * Maps the forceRecover flag onto a recovery mode: true gives FORCE_RECOVER and false gives
     * FAIL_HARD.
     */
    protected org.tmatesoft.translator.config.RecoveryMode getRecoverMode() {
        return isForceRecover()
                ? org.tmatesoft.translator.config.RecoveryMode.FORCE_RECOVER
                : org.tmatesoft.translator.config.RecoveryMode.FAIL_HARD;
    }

    public AbstractInstaller setForceRecover(boolean forceRecover) {
        this.forceRecover = forceRecover;
        return this;
    }

    public long getMinRevision() {
        return minRevision;
    }

    public boolean isRefetch() {
        return refetch;
    }

    public AbstractInstaller setRefetch(boolean refetch) {
        this.refetch = refetch;
        return this;
    }

    public AbstractInstaller setMinRevision(long minRevision) {
        this.minRevision = minRevision;
        return this;
    }

    public boolean isVerifyLayout() {
        return verifyLayout;
    }

    public AbstractInstaller setVerifyLayout(boolean verifyLayout) {
        this.verifyLayout = verifyLayout;
        return this;
    }

    /**
     * A null rollback falls back to Rollback.DEFAULT, so callers never receive null. The same
     * fallback applies to the other nullable getters below.
     */
    public Rollback getRollback() {
        if (rollback == null) {
            return Rollback.DEFAULT;
        }
        return rollback;
    }

    public AbstractInstaller setRollback(Rollback rollback) {
        this.rollback = rollback;
        return this;
    }

    public org.tmatesoft.translator.command.ExtendedListener getReporter() {
        if (reporter == null) {
            return org.tmatesoft.translator.command.ExtendedListener.DEFAULT;
        }
        return reporter;
    }

    public AbstractInstaller setReporter(org.tmatesoft.translator.command.ExtendedListener reporter) {
        this.reporter = reporter;
        return this;
    }

    public org.tmatesoft.translator.command.ErrorListener getShutdownListener() {
        if (shutdownListener == null) {
            return org.tmatesoft.translator.command.ErrorListener.DEFAULT;
        }
        return shutdownListener;
    }

    public void setShutdownListener(org.tmatesoft.translator.command.ErrorListener shutdownListener) {
        this.shutdownListener = shutdownListener;
    }

    public RepositoryCleaner getCleaner() {
        if (cleaner == null) {
            return RepositoryCleaner.DEFAULT;
        }
        return cleaner;
    }

    public AbstractInstaller setCleaner(RepositoryCleaner cleaner) {
        this.cleaner = cleaner;
        return this;
    }

    /**
     * Restores every flag and the rollback, reporter and cleaner to their defaults.
     * setShutdownListener does not return the installer, so it is not part of this chain, and a
     * shutdown listener set earlier survives a reset.
     */
    public AbstractInstaller resetDefaults() {
        return setVerifyLayout(true)
                .setKeepHistory(true)
                .setForceRecover(false)
                .setRefetch(false)
                .setReportEnabled(false)
                .setMinRevision(-1)
                .setRollback(Rollback.DEFAULT)
                .setReporter(org.tmatesoft.translator.command.ExtendedListener.DEFAULT)
                .setCleaner(RepositoryCleaner.DEFAULT);
    }

    /**
     * Copies command-line options onto the installer. keepHistory is the inverse of the rebuild
     * option. Rollback, cleaner, verifyLayout and reportEnabled keep whatever values they had
     * before.
     */
    public AbstractInstaller applyOptions(org.tmatesoft.translator.command.RepositoryCommand options) {
        return setMinRevision(options.getMinRevision())
                .setKeepHistory(!options.isRebuild())
                .setReporter(options.getExtendedListener())
                .setForceRecover(options.isForceRecover())
                .setRefetch(options.isRefetch());
    }

    /**
     * Only SVN_TO_GIT selects the push-rejected message, and every other direction selects the
     * commit-rejected message. The two booleans passed to fromMessage come straight from the
     * direction, so a direction that is neither value gives false for both.
     */
    protected org.tmatesoft.translator.util.ErrorReport createInstallReport(org.tmatesoft.translator.config.RepositoryConfig config, SyncDirection direction) {
        final File errorReport = config.getErrorReportFile();
        final boolean atSvnToGit = direction == SyncDirection.SVN_TO_GIT;
        final boolean atGitToSvn = direction == SyncDirection.GIT_TO_SVN;

        final String message = !atSvnToGit
                ? org.tmatesoft.translator.process.ConsolePrinter.formatCommitRejected()
                : org.tmatesoft.translator.process.ConsolePrinter.formatPushRejected();

        final ErrorReport report = ErrorReport.fromMessage(message,
                atGitToSvn,
                atSvnToGit);

        // The file is saved before the delete action is pushed. If save throws, the rollback never
        // holds an action for a report that was not written.
        report.save(errorReport);

        // Pushing a delete action onto the rollback means the report file just saved is
        // removed again if the installation is rolled back.
        getRollback().push(new DeleteFileAction(errorReport));

        Log.getInstance().debug("Created installation report:\n%s", report);
        return report;
    }

    /**
     * Same sequence as createInstallReport, but with a generic operation-rejected message and both
     * direction flags false.
     */
    protected ErrorReport createUpdateReport(org.tmatesoft.translator.config.RepositoryConfig config) {
        final File errorReport = config.getErrorReportFile();
        final String message = org.tmatesoft.translator.process.ConsolePrinter.formatOperationRejected();

        final ErrorReport report = ErrorReport.fromMessage(message, false, false);

        report.save(errorReport);

        getRollback().push(new DeleteFileAction(errorReport));

        Log.getInstance().debug("Updated installation report:\n%s", report);
        return report;
    }

    /**
     * A failed delete does not propagate. It is logged and passed to the reporter as
     * errorReportNotDeleted, and the caller carries on.
     */
    protected void deleteErrorReport(org.tmatesoft.translator.config.RepositoryConfig config) {
        final File reportFile = config.getErrorReportFile();
        try {
            FileUtil.delete(reportFile);
            Log.getInstance().debug("Deleted error report '%s'", reportFile);
        } catch (GitKitException2 e) {
            Log.getInstance().error(e);
            getReporter().errorReportNotDeleted(reportFile);
        }
    }

    /**
     * Reports a removal only when the report file existed and is really gone afterwards. A missing
     * file produces no notification.
     */
    protected void cleanupErrorReport(org.tmatesoft.translator.config.RepositoryConfig config) {
        final File errorReport = config.getErrorReportFile();

        boolean fixed = false;
        ErrorReport report = null;

        if (errorReport.isFile()) {
            try {
                // The report is loaded before deletion so its content can go to the reporter. If
                // loading fails, report stays null, and the reporter is still told about the
                // removal as long as the delete succeeded.
                report = ErrorReport.load(errorReport);
            } catch (Throwable t) {
                Log.getInstance().error(t);
            }
            try {
                FileUtil.delete(errorReport);
            } catch (GitKitException2 e) {
                Log.getInstance().error(e);
            }
            // Success is judged by re-checking the disk rather than by the delete call, because a
            // failed delete is only logged.
            fixed = !errorReport.isFile();
        }

        if (fixed) {
            getReporter().errorReportRemoved(report);
        }
    }

    /**
     * Finds the daemon work directory from the installed config when one exists, and falls back to
     * the editable config otherwise. If neither file exists, nothing is done.
     */
    protected void restoreFromBackup(org.tmatesoft.translator.command.ExtendedListener mapping) {
        File daemonConfig = null;
        if (getRepositoryInfo().getInstalledConfigFile().isFile()) {
            daemonConfig = RepositoryConfigFactory.load(getRepositoryInfo().getInstalledConfig()).getDaemonSettings().getWorkDirectory();
        } else if (getRepositoryInfo().getConfigFile().isFile()) {
            daemonConfig = RepositoryConfigFactory.load(getRepositoryInfo().getConfig()).getDaemonSettings().getWorkDirectory();
        }
        if (daemonConfig != null) {
            final SharedDaemonRepository backupRepo = new SharedDaemonRepository(daemonConfig);

            // The stop notification is sent only when the shared daemon's config exists and is
            // bound to this repository root. A daemon bound to another repository is left alone.
            if (backupRepo.getConfigFile().isFile()
                    && new org.tmatesoft.translator.shareddaemon.DaemonConfig(backupRepo.getConfigFile()).isBoundTo(getRepositoryRoot())) {
                // The mapping parameter is not used here; the restore notification goes to the
                // reporter field.
                reporter.onSharedDaemonStopped(backupRepo);
            }
        }
    }

    /**
     * When the current config names a daemon work directory, creates the shared daemon repository
     * there, binds its config to this repository root and notifies the given listener. A null work
     * directory does nothing.
     */
    protected void saveBackup(org.tmatesoft.translator.command.ExtendedListener mapping) {
        File daemonConfig = getContext().getConfigModel().getDaemonSettings().getWorkDirectory();
        if (daemonConfig != null) {
            SharedDaemonRepository backupRepo = new SharedDaemonRepository(daemonConfig);
            backupRepo.create();
            new org.tmatesoft.translator.shareddaemon.DaemonConfig(backupRepo.getConfigFile()).bindTo(getRepositoryRoot());
            mapping.onSharedDaemonStarted(backupRepo);
        }
    }

    /**
     * Returns true only when this call created the update report. It returns false without locking
     * or stopping anything when there is no installed config or the config fails to load.
     */
    protected boolean shutdownRepository() throws org.tmatesoft.translator.util.TranslatorException {
        if (!getRepositoryInfo().getInstalledConfigFile().isFile()) {
            getContext().setInstallStatus(getRollback(), CancelCheck.DEFAULT);
            return false;
        }

        org.tmatesoft.translator.config.RepositoryConfig oldConfig;
        try {
            // getConfigModel can fail with a TranslatorException that is not declared. That case
            // is treated like a missing config, and any other exception is rethrown unchanged.
            oldConfig = getContext().getConfigModel();
        } catch (Exception e) {
            // the config may fail with an undeclared TranslatorException
            if (!(e instanceof org.tmatesoft.translator.util.TranslatorException)) {
                throw e;
            }
            oldConfig = null;
        }
        if (oldConfig == null) {
            getContext().setInstallStatus(getRollback(), CancelCheck.DEFAULT);
            return false;
        }

        final File errorReport = oldConfig.getErrorReportFile();
        boolean installStatusOk = false;
        // The update report is written only when none exists yet, so a report left by an earlier
        // failure is kept as it is. createUpdateReport also pushes the report's deletion onto the
        // rollback.
        if (!errorReport.isFile()) {
            createUpdateReport(oldConfig);
            installStatusOk = true;
        }

        // The exclusive daemon lock is taken before shutdown. A null handle means the lock was not
        // obtained, and the call fails; the report written above stays on disk unless the rollback
        // runs.
        final LockHandle lock = getContext().lockDaemon(oldConfig.getDaemonSettings(), getShutdownListener(), getCleaner());
        if (lock == null) {
            throw org.tmatesoft.translator.util.ContextException.create("Failed to obtain exclusive lock on '%s'.", getContext().getRepositoryDir());
        }

        try {
            // The client is built from the old config's daemon settings, because it is the
            // installed daemon that has to be stopped.
            final DaemonClient shutdown = new DaemonClient(oldConfig.getDaemonSettings(), getRepositoryInfo().getInstallDirectory(), getOutput(),
                    getCleaner(), "shutdown command");
            shutdown.shutdown(true, 30000L, getShutdownListener());

            // Precise sync is on when reporting is enabled or a minimal revision of 0 or more is
            // set. For example, with reportEnabled false and minRevision -1 it is off, so the new
            // config gets compared with the old one.
            final boolean preciseSync = isReportEnabled() || getMinRevision() >= 0;
            if (!preciseSync) {
                final AbstractConfig model = getRepositoryInfo().getConfig();
                // Loads the config the user edited and compares it with the installed one. The
                // model's working directory is the path named in any error message.
                checkConfigChanges(RepositoryConfigFactory.load(model), oldConfig, model, model.getWorkingDir());
            }

            // The install status is recorded against the current rollback, so the rollback
            // can undo it together with the report file pushed earlier.
            getContext().setInstallStatus(getRollback(), new CancelCheck(preciseSync));

            // The pid file path comes from the daemon base directory. After deletion the file is
            // checked again, and if it is still there the call fails with a TranslatorException.
            final File pidFile = oldConfig.getDaemonSettings().getBaseDirectory();
            final org.tmatesoft.translator.process.DaemonFile daemonFile = new org.tmatesoft.translator.process.DaemonFile(pidFile);
            daemonFile.delete();
            if (daemonFile.exists()) {
                throw org.tmatesoft.translator.util.TranslatorException.create("Failed to delete pid file '%s'", pidFile);
            }

        } finally {
            // The lock is released even when shutdown, the config comparison or the pid-file
            // removal throws.
            lock.release();
        }

        return installStatusOk;
    }

    /**
     * Registers the context's license when the sync state has no license name or does not hold
     * that license, and reports success with the branching and mapping dates. A registration
     * failure is only reported, never thrown. A trial license is reported with a null license, and
     * in any other case nothing happens.
     */
    protected void syncRevisionDates(org.tmatesoft.translator.config.PathMapper state) throws org.tmatesoft.translator.util.TranslatorException {
        final String originalVersion = state.getRepositoryLicense();
        SyncTimestamps timestamps = getContext().getSyncInfo().getTimestamps();
        Date branchingDate = timestamps.getBranchingDate();
        Date mappingDate = timestamps.getMappingDate();
        if (originalVersion == null || !state.hasLicense(originalVersion)) {
            final org.tmatesoft.translator.license.License info = getContext().getLicenseInfo();
            final RegistrationTask registrationTask = getContext().createRegistrationTask();
            registrationTask.setMode(org.tmatesoft.translator.command.ProgressListener.DEFAULT);
            registrationTask.setRegistration(info);
            // Forcing registration makes the task register even though a registration may already
            // exist.
            registrationTask.setForce(true);

            try {
                registrationTask.register();
                getReporter().licenseRegistered(info, branchingDate, mappingDate);
            } catch (org.tmatesoft.translator.util.InvalidRegistrationException ex) {
                getReporter().registrationFailed(ex.getDetails());
            }
        } else if (state.getLicenseTrial(originalVersion)) {
            getReporter().licenseRegistered(null, branchingDate, mappingDate);
        }
    }

    /**
     * SneakyThrows lets the wrapped TranslatorException escape without a throws clause.
     */
    @SneakyThrows
    protected void deleteLicenseReport() {
        // With no license names in storage, the license report file is left untouched.
        if (getContext().getLicenseStorage().getLicenseNames().isEmpty()) {
            return;
        }

        try {
            final File file = getRepositoryInfo().getLicenseReportFile();
            FileUtil.delete(file);
            org.tmatesoft.translator.log.Log.getInstance().debug("Deleted license report '%s'", file);
        } catch (GitKitException2 e) {
            // A delete failure is wrapped in a TranslatorException, and SneakyThrows lets it
            // escape.
            throw org.tmatesoft.translator.util.TranslatorException.wrap(e);
        }
    }

    /**
     * Keeps the first-install data stable across reinstalls. The repository id is added only if it
     * is not already listed, which avoids duplicates. The install time and initial revision are
     * written only once. The 31x install time is written only when it is missing and the running
     * build is not EAP. Both times share the same timestamp.
     */
    protected void initializeDates(long serverRevision, org.tmatesoft.translator.config.PathMapper syncState) throws org.tmatesoft.translator.util.TranslatorException {
        RepositoryId repositoryId = getContext().getRepositoryId();

        final List<RepositoryId> knownIds = syncState.getRepositoryIds();
        if (!knownIds.contains(repositoryId)) {
            syncState.addRepositoryId(repositoryId);
        }

        final Date now = new Date();
        if (syncState.getRepositoryInstallTime() == null) {
            syncState.setRepositoryInstallTime(now);
            syncState.setInitialRevision(serverRevision);
        }
        if (syncState.getRepository31xInstallTime() == null && !Version.getInstance().isEap()) {
            syncState.set31xInstallTime(now);
        }
    }

    /**
     * Disposes the session of every sync location defined by the given config.
     */
    protected void disposeSessions(org.tmatesoft.translator.config.RepositoryConfig configModel) {
        for (SyncLocation location : getContext().getLocations(configModel)) {
            location.dispose();
        }
    }

    /**
     * Versions count as attached only when neither is older than the other, which means they are
     * equal. With forceAttached the mismatch errors are suppressed, but the method still returns
     * false. For example, no installed version with force off throws the no-binaries error, while
     * equal versions return true.
     */
    public static boolean checkDaemonVersion(File daemonRepo, boolean forceAttached) throws org.tmatesoft.translator.util.TranslatorException {
        final Version installedVersion = Version.loadFrom(daemonRepo);

        final Version daemonVersion = Version.getInstance();
        final boolean isAttached = installedVersion != null &&
                !installedVersion.isOlderThan(daemonVersion) && !daemonVersion.isOlderThan(installedVersion);

        if (!isAttached && !forceAttached) {
            if (installedVersion == null) {
                throw org.tmatesoft.translator.util.TranslatorException.create("Unable to install hooks: no daemon binaries are installed");
            }
            throw org.tmatesoft.translator.util.TranslatorException.create("Unable to install hooks: currently installed daemon version %s#%s " +
                            "doesn't match current %s version %s#%s",
                    installedVersion.getBuildVersion(), installedVersion.getBuildNumber(),
                    daemonVersion.getReadableName(), daemonVersion.getBuildVersion(), daemonVersion.getBuildNumber());
        }

        return isAttached;
    }

    /**
     * Matches locations by name. A name found only in the old config is skipped, and a name found
     * only in the new config throws. If two locations share a name, the later one in iteration
     * order overwrites the earlier in its map. Names are visited in HashSet order, so when several
     * locations differ, which error appears first is not fixed.
     */
    private void checkConfigChanges(org.tmatesoft.translator.config.RepositoryConfig oldConfig, org.tmatesoft.translator.config.RepositoryConfig newConfig, AbstractConfig config, File file) throws org.tmatesoft.translator.util.TranslatorException {
        final Set<org.tmatesoft.translator.config.LocationOptions> oldOptions = oldConfig.getLocationOptions();
        final Set<org.tmatesoft.translator.config.LocationOptions> newOptions = newConfig.getLocationOptions();
        // Fails as soon as the new config declares more locations than the old one, before any
        // location is compared.
        if (newOptions.size() > oldOptions.size()) {
            throw org.tmatesoft.translator.util.ContextException.create("Unable to activate config '%s': locations removal is not permitted", file);
        }

        Set<String> allNames = new HashSet<String>();
        Map<String, org.tmatesoft.translator.config.LocationOptions> oldMap = new HashMap<String, org.tmatesoft.translator.config.LocationOptions>();
        Map<String, org.tmatesoft.translator.config.LocationOptions> newMap = new HashMap<String, org.tmatesoft.translator.config.LocationOptions>();

        for (org.tmatesoft.translator.config.LocationOptions options : oldOptions) {
            allNames.add(options.getName());
            oldMap.put(options.getName(), options);
        }
        for (org.tmatesoft.translator.config.LocationOptions options : newOptions) {
            allNames.add(options.getName());
            newMap.put(options.getName(), options);
        }

        for (String name : allNames) {
            final org.tmatesoft.translator.config.LocationOptions oldValue = oldMap.get(name);
            final org.tmatesoft.translator.config.LocationOptions newValue = newMap.get(name);
            if (newValue == null) {
                continue;
            }
            if (oldValue == null) {
                throw org.tmatesoft.translator.util.ContextException.create("Unable to activate config '%s': location removal is not permitted", file);
            }
            // toEntry gives the translation settings of that location's section, and its section
            // name is used in the error messages.
            checkConfigLocation(oldConfig, oldValue, newConfig, newValue, config.toEntry(name), file);
        }
    }

    private void checkConfigLocation(org.tmatesoft.translator.config.RepositoryConfig oldConfig,
                                     org.tmatesoft.translator.config.LocationOptions oldOptions, org.tmatesoft.translator.config.RepositoryConfig newConfig,
                                     org.tmatesoft.translator.config.LocationOptions newOptions, org.tmatesoft.translator.config.TranslationSettings translationSettings, File path) throws org.tmatesoft.translator.util.TranslatorException {
        // The refetch flag selects between a full layout diff against history and a lighter
        // check of the branch patterns against existing Git refs.
        if (!isRefetch()) {
            checkLayoutChanges(oldConfig, oldOptions, newConfig, newOptions, translationSettings, path);
        } else {
            checkBranchPatterns(oldConfig, oldOptions, newConfig, newOptions, translationSettings, path);
        }

        AbstractRepository.checkLocationChanges(oldConfig, getRepositoryInfo(), oldOptions, newOptions);

        checkSkipPatterns(oldConfig, oldOptions, newConfig, newOptions, translationSettings, path);
        checkPathPatterns(oldConfig, oldOptions, newConfig, newOptions, translationSettings, path);
        checkOptionChanges(oldOptions, newOptions, path);
    }

    /**
     * EOL translation cannot change in either direction. Ignore translation can be turned off but
     * not on: old true and new false passes, old false and new true throws.
     */
    private void checkOptionChanges(org.tmatesoft.translator.config.LocationOptions oldOptions, org.tmatesoft.translator.config.LocationOptions newOptions, File path) throws org.tmatesoft.translator.util.TranslatorException {
        if (oldOptions.isProcessEols() != newOptions.isProcessEols()) {
            throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s':\n" +
                    "'%s' option can't be changed on the fly.\n" +
                    "Revert the changes and rerun the command, or force rebuild with '--rebuild' option.", path, org.tmatesoft.translator.config.Setting.translateEols);
        }
        if (!oldOptions.isProcessIgnores() && newOptions.isProcessIgnores()) {
            throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s':\n" +
                    "'%s' option can't be enabled on the fly.\n" +
                    "Revert the changes and rerun the command, or force rebuild with '--rebuild' option.", path, org.tmatesoft.translator.config.Setting.translateIgnores);
        }
    }

    /**
     * Layouts that are equal, or that getRevisionDiff finds equivalent, pass. Once an effective
     * difference is found, the method always throws. It uses a specific message when a mapping or
     * exclude list differs and a generic one otherwise.
     */
    private void checkLayoutChanges(org.tmatesoft.translator.config.RepositoryConfig oldConfig, org.tmatesoft.translator.config.LocationOptions oldOptions, org.tmatesoft.translator.config.RepositoryConfig newConfig, org.tmatesoft.translator.config.LocationOptions newOptions, org.tmatesoft.translator.config.TranslationSettings settings, File path) throws org.tmatesoft.translator.util.TranslatorException {
        RepositoryLayout oldLayout = oldOptions.getLayout();
        RepositoryLayout newLayout = newOptions.getLayout();

        final SyncLocation syncLocation = new SyncLocation(getContext(), oldConfig, oldOptions);

        // If layouts are identical, no check
        if (oldLayout.equals(newLayout)) {
            return;
        }

        // A one-element array acts as an output parameter. getRevisionDiff stores in it the
        // revision where the difference shows, and only the debug log below uses it.
        final long[] effectiveDelta = new long[1];
        final String diffPath = syncLocation.getRevisionDiff(oldLayout, newLayout, effectiveDelta);

        // If layouts are functionally equivalent, no check
        if (diffPath == null) {
            return;
        }

        Log.getInstance().debug("Cannot update repository layout, at revision %s there's an effective difference between old and new layout at path '%s'",
                effectiveDelta[0], diffPath);

        // Both layouts are indexed by their normalized SVN pattern, so "/trunk/" and "trunk" count
        // as the same path.
        final Map<String, BranchBinding> oldMappings = indexMappingsByPath(oldOptions.getLayout().getLayoutPaths());
        final Map<String, BranchBinding> newMappings = indexMappingsByPath(newOptions.getLayout().getLayoutPaths());

        // A LinkedHashSet keeps the old paths first and the new ones after, so the messages list
        // paths in config order.
        Set<String> allPaths = new LinkedHashSet<String>();

        allPaths.addAll(oldMappings.keySet());
        allPaths.addAll(newMappings.keySet());

        final Set<BranchBinding> removed = new LinkedHashSet<BranchBinding>();
        final Set<BranchBinding> added = new LinkedHashSet<BranchBinding>();
        final Set<String> modified = new LinkedHashSet<String>();

        // A path mapped on both sides whose Git reference differs goes into modified. A path
        // mapped on only one side goes into removed or added, as the branches below decide.
        for (String key : allPaths) {
            final BranchBinding newBranchMapping = newMappings.get(key);
            final BranchBinding oldBranchMapping = oldMappings.get(key);

            if (newBranchMapping == null || oldBranchMapping == null) {
                if (newBranchMapping != null && oldBranchMapping == null) {
                    removed.add(newBranchMapping);
                } else if (newBranchMapping == null && oldBranchMapping != null) {
                    added.add(oldBranchMapping);
                }
            } else {
                if (!newBranchMapping.getGitReference().equals(oldBranchMapping.getGitReference())) {
                    modified.add(key);
                }
            }
        }

        // Modified mappings are reported first, then the removed set, then the added set, and each
        // report throws. Only the first non-empty category reaches the user.
        if (!modified.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String key : modified) {
                final BranchBinding newBranchMapping = newMappings.get(key);
                final BranchBinding oldBranchMapping = oldMappings.get(key);

                // Each line shows the new mapping followed by the old one it replaced.
                builder.append("\t  ").append(newBranchMapping).append(" => ").append(oldBranchMapping).append('\n');
            }
            throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s'.\n" +
                    "The following active mappings have been modified in %s section:\n" +
                    "%s" +
                    "Modification of existing active mappings could not be applied.\n" +
                    "Revert these modifications and run 'install' command, or force rebuild with '--rebuild' option.", path, settings.getSectionName(), builder);
        }

        if (!removed.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (BranchBinding m : removed) {
                builder.append("\t  ").append(m).append('\n');
            }
            throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s':\n" +
                    "The following new mappings have been removed from %s section:\n" +
                    "%s" +
                    "Only branches that are not yet present in Subversion history could be removed.\n" +
                    "Revert these deletions and run 'install' command, or force rebuild with '--rebuild' option.", path, settings.getSectionName(), builder);
        }

        if (!added.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (BranchBinding m : added) {
                builder.append("\t  ").append(m).append('\n');
            }
            throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s':\n" +
                    "The following new mappings have been added to %s section:\n" +
                    "%s" +
                    "Only branches that are not yet present in Subversion history could be added.\n" +
                    "Revert these additions and run 'install' command, or force rebuild with '--rebuild' option.", path, settings.getSectionName(), builder);
        }

        // Exclude lists are compared as sets, so reordering or repeating patterns is not a change.
        // For example, [a, b] and [b, a] are equal.
        final Set<String> oldBranchExcludes = new HashSet<String>(oldOptions.getLayout().getExcludedBranches());
        final Set<String> newBranchExcludes = new HashSet<String>(newOptions.getLayout().getExcludedBranches());
        final Set<String> oldTagExcludes = new HashSet<String>(oldOptions.getLayout().getTagExcludes());
        final Set<String> newTagExcludes = new HashSet<String>(newOptions.getLayout().getTagExcludes());

        if (!oldBranchExcludes.equals(newBranchExcludes) || !oldTagExcludes.equals(newTagExcludes)) {
            if (!oldBranchExcludes.equals(newBranchExcludes)) {
                final Set<String> diffSetOld = new HashSet<String>(oldBranchExcludes);
                final Set<String> diffSetNew = new HashSet<String>(newBranchExcludes);

                // diffSetOld keeps what only the old list has and diffSetNew what only the new
                // list has. For example, old {x, y} and new {y, z} give {x} and {z}, and the
                // non-empty diffSetOld throws first.
                diffSetOld.removeAll(newBranchExcludes);
                diffSetNew.removeAll(oldBranchExcludes);

                if (diffSetOld.size() > 0) {
                    throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s':\n" +
                            "The following patterns have been added to '%s' option:\n" +
                            "%s" +
                            "Revert these additions and run 'install' command, or force rebuild with '--rebuild' option.", path, org.tmatesoft.translator.config.TranslationSettings.EXCLUDE_BRANCHES.getName(), format(diffSetOld));
                }
                if (diffSetNew.size() > 0) {
                    throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s':\n" +
                            "The following patterns have been removed from '%s' option:\n" +
                            "%s" +
                            "Revert these removals and run 'install' command, or force rebuild with '--rebuild' option.", path, org.tmatesoft.translator.config.TranslationSettings.EXCLUDE_BRANCHES.getName(), format(diffSetNew));
                }
            }

            if (!oldTagExcludes.equals(newTagExcludes)) {
                final Set<String> diffSetOld = new HashSet<String>(oldTagExcludes);
                final Set<String> diffSetNew = new HashSet<String>(newTagExcludes);

                diffSetOld.removeAll(newTagExcludes);
                diffSetNew.removeAll(oldTagExcludes);

                if (diffSetOld.size() > 0) {
                    throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s':\n" +
                            "The following patterns have been added to '%s' option:\n" +
                            "%s" +
                            "Revert these additions and run 'install' command, or force rebuild with '--rebuild' option.", path, org.tmatesoft.translator.config.TranslationSettings.EXCLUDE_TAGS.getName(), format(diffSetOld));
                }
                if (diffSetNew.size() > 0) {
                    throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s':\n" +
                            "The following patterns have been removed from '%s' option:\n" +
                            "%s" +
                            "Revert these removals and run 'install' command, or force rebuild with '--rebuild' option.", path, org.tmatesoft.translator.config.TranslationSettings.EXCLUDE_TAGS.getName(), format(diffSetNew));
                }
            }
        }

        // Reaching this point means the history diff found a difference but no mapping or exclude
        // list differs. The message then lists the whole new layout.
        StringBuilder builder = new StringBuilder();
        for (BranchBinding m : newOptions.getLayout().getLayoutPaths()) {
            builder.append("\t  ").append(m).append('\n');
        }
        throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s':\n" +
                "The following patterns were modified or reordered in %s section:" +
                "%s" +
                "Only branches that are not yet present in Subversion history could be removed.\n" +
                "Revert these deletions and run 'install' command, or force rebuild with '--rebuild' option.", path, settings.getSectionName(), builder);
    }

    /**
     * Opens the Git repository of the old location. Every ref that a new pattern matches must also
     * be matched by an old pattern. Refs that no new pattern matches are ignored. For example, a
     * ref matched only by a new pattern throws.
     */
    private void checkBranchPatterns(org.tmatesoft.translator.config.RepositoryConfig oldConfig, org.tmatesoft.translator.config.LocationOptions oldOptions, org.tmatesoft.translator.config.RepositoryConfig newConfig, org.tmatesoft.translator.config.LocationOptions newOptions, org.tmatesoft.translator.config.TranslationSettings translationSettings, File path) throws org.tmatesoft.translator.util.TranslatorException {
        com.miratra.svngitkit.core.internal.BranchInfo oldMappings = oldOptions.getLayout().buildMapping();
        com.miratra.svngitkit.core.internal.BranchInfo newMappings = newOptions.getLayout().buildMapping();

        final File gitRepositoryPath = oldOptions.getGitDirectory();
        com.miratra.svngitkit.core.internal.GitSvnRepository oldRepository = null;
        try {
            oldRepository = com.miratra.svngitkit.core.internal.GitSvnRepository.open(gitRepositoryPath,
                    null,
                    com.miratra.svngitkit.core.fetch.Config2.DEFAULT);

            oldRepository.setCommitHandler(new NoteMetadataStorage(oldRepository, EditorSink.DEFAULT));

            for (Ref2 oldRef : oldRepository.listRefs()) {
                if (newMappings.findRefSpecForPath(oldRef) != null) {
                    final BranchBinding oldMatch = oldMappings.findRefSpecForPath(oldRef);
                    if (oldMatch == null) {
                        throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s':\n" +
                                "New branches mapping patterns should fully include original branches patterns\n" +
                                "Fix the patterns or revert its changes and rerun the command.", path);
                    }

                }
            }
        } catch (GitKitException2 e) {
            // Library errors are wrapped in a TranslatorException. The finally block closes the
            // repository on every path, including the ContextException thrown inside the loop.
            throw org.tmatesoft.translator.util.TranslatorException.wrap(e);
        } finally {
            if (oldRepository != null) {
                oldRepository.close();
            }
        }
    }

    /**
     * Fails when the new skip list holds any entry that the old list lacks, and accepts entries
     * that appear only in the old list. For example, old [a] and new [a, b] reports b. removeAll
     * drops every occurrence, so duplicates do not matter.
     */
    private void checkSkipPatterns(org.tmatesoft.translator.config.RepositoryConfig oldConfig, org.tmatesoft.translator.config.LocationOptions oldOptions,
                                   org.tmatesoft.translator.config.RepositoryConfig newConfig, org.tmatesoft.translator.config.LocationOptions newOptions,
                                   org.tmatesoft.translator.config.TranslationSettings translationSettings, File path) throws org.tmatesoft.translator.util.TranslatorException {
        final List<String> oldSkipPatterns = oldOptions.getIgnorePatterns();
        final List<String> newSkipPatterns = newOptions.getIgnorePatterns();

        final List<String> removed = new ArrayList<String>();

        removed.addAll(newSkipPatterns);
        removed.removeAll(oldSkipPatterns);

        if (!removed.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String p : removed) {
                builder.append("\t  ").append(p).append('\n');
            }
            final org.tmatesoft.translator.config.Setting setting = translationSettings.getKey(org.tmatesoft.translator.config.TranslationSettings.SKIP);
            throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s':\n" +
                    "The following skip patterns have been removed from '%s' option:\n" +
                    "%s" +
                    "Removal of existing active skip patterns could not be applied.\n" +
                    "Revert these removals and run 'install' command, or force rebuild with '--rebuild' option.", path, setting, builder);
        }
    }

    /**
     * Builds set differences between the old and new include and exclude lists, and then applies
     * three rules. Each rule throws on failure, and they are checked in order.
     */
    private void checkPathPatterns(org.tmatesoft.translator.config.RepositoryConfig oldConfig, org.tmatesoft.translator.config.LocationOptions oldOptions, org.tmatesoft.translator.config.RepositoryConfig newConfig, org.tmatesoft.translator.config.LocationOptions newOptions, org.tmatesoft.translator.config.TranslationSettings translationSettings, File path) throws org.tmatesoft.translator.util.TranslatorException {
        final List<String> oldInclude = oldOptions.getIncludePatterns();
        final List<String> newInclude = newOptions.getIncludePatterns();
        final List<String> oldExclude = oldOptions.getExcludePatterns();
        final List<String> newExclude = newOptions.getExcludePatterns();

        final Set<String> added = new HashSet<String>(newInclude);
        final Set<String> removed = new HashSet<String>(oldInclude);
        final Set<String> newlyIncluded = new HashSet<String>(newExclude);
        final Set<String> newlyExcluded = new HashSet<String>(oldExclude);

        added.removeAll(oldInclude);
        removed.removeAll(newInclude);
        newlyIncluded.removeAll(oldExclude);
        newlyExcluded.removeAll(newExclude);

        // Any exclude pattern present only in the new list fails, whatever else changed.
        if (!newlyIncluded.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String p : newlyIncluded) {
                builder.append("\t  ").append(p).append('\n');
            }
            final org.tmatesoft.translator.config.Setting setting = translationSettings.getKey(org.tmatesoft.translator.config.TranslationSettings.EXCLUDE_PATH);
            throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s':\n" +
                    "The following path exclude patterns have been removed from '%s' option:\n" +
                    "%s" +
                    "Removal of existing active path exclude patterns could not be applied.\n" +
                    "Revert these removals and run 'install' command, or force rebuild with '--rebuild' option.", path, setting, builder);
        }

        // Include patterns that appear only in the new list fail only when the old include list
        // was empty. For example, old [] and new [src] throws, while old [src] and new [src, doc]
        // passes.
        if (!added.isEmpty() && oldInclude.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String p : added) {
                builder.append("\t  ").append(p).append('\n');
            }
            final org.tmatesoft.translator.config.Setting setting = translationSettings.getKey(org.tmatesoft.translator.config.TranslationSettings.INCLUDE_PATH);
            throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s':\n" +
                    "The following path include patterns have been removed from '%s' option:\n" +
                    "%s" +
                    "Removal of existing active path include patterns could not be applied.\n" +
                    "Revert these removals and run 'install' command, or force rebuild with '--rebuild' option.", path, setting, builder);
        }

        // Include patterns dropped from the old list fail only while the new include list is
        // non-empty. For example, old [src, doc] and new [src] throws, while old [src] and new []
        // passes.
        if (!removed.isEmpty() && !newInclude.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String p : removed) {
                builder.append("\t  ").append(p).append('\n');
            }
            final org.tmatesoft.translator.config.Setting setting = translationSettings.getKey(org.tmatesoft.translator.config.TranslationSettings.INCLUDE_PATH);
            throw org.tmatesoft.translator.util.ContextException.create("Unable to activate configuration file '%s':\n" +
                    "The following path include patterns have been added to '%s' option:\n" +
                    "%s" +
                    "Addition of active path include patterns could not be applied.\n" +
                    "Revert these additions and run 'install' command, or force rebuild with '--rebuild' option.", path, setting, builder);
        }
    }

    /**
     * Keys are normalized SVN patterns. A later mapping with the same key replaces the earlier
     * value but keeps the position of the key's first insertion.
     */
    private Map<String, BranchBinding> indexMappingsByPath(List<BranchBinding> mappings) {
        Map<String, BranchBinding> result = new LinkedHashMap<String, BranchBinding>();
        for (BranchBinding mapping : mappings) {
            result.put(trimSlashes(mapping.getSvnPattern()), mapping);
        }
        return result;
    }

    /**
     * A missing format passes. A positive comparison means the repository format is older than the
     * one supported, and that upgrade is allowed only when reporting is enabled. A negative
     * comparison means the repository is newer than this build, and it always fails. Equal formats
     * pass.
     */
    protected void checkRepositoryVersion() throws org.tmatesoft.translator.util.TranslatorException {
        final RepositoryFormat actualFormat = getContext().getFormat();
        final RepositoryFormat supportedFormat = RepositoryFormat.current;

        if (!actualFormat.isMissing()) {
            final Version app = Version.getInstance();
            final int i = supportedFormat.compareValue(actualFormat);
            if (i > 0) {
                // we can upgrade
                if (!isReportEnabled()) {
                    final Version installed = getContext().getInstalledVersion();
                    // The version suffix is left empty when the installed version cannot be
                    // determined.
                    final String appInfo = installed == null ? "" : String.format(" (%s#%s)", installed.getBuildVersion(), installed.getBuildNumber());
                    throw org.tmatesoft.translator.util.ContextException.create(
                            "%s installed into repository '%s' is too old" + appInfo + " and is not compatible with this version of %s (%s#%s).\n" +
                                    "Run '%s install --rebuild %s' to force upgrade and to rebuild bound Git repositories.",
                            app.getReadableName(), getRepositoryRoot(),
                            app.getReadableName(), app.getBuildVersion(), app.getBuildNumber(),
                            app.getScriptName(), getRepositoryRoot());
                }
            } else if (i < 0) {
                throw org.tmatesoft.translator.util.ContextException.create("This version of %s is too old to work with repository at '%s'.\n" +
                                "You need to get a newer %s version. Visit http://%s/download to get newer version of %s.",
                        app.getReadableName(), getRepositoryRoot(),
                        app.getReadableName(), app.getHost(), app.getReadableName());
            }
        }
    }

    /**
     * Removes at most one leading and one trailing slash. "//a//" becomes "/a/", and "/" becomes
     * an empty string because the trailing check runs on the already-shortened value.
     */
    private static String trimSlashes(String path) {
        if (path.startsWith("/")) {
            path = path.substring("/".length());
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Produces the same tab-indented lines that the other error messages build inline.
     */
    private static String format(Collection<String> set) {
        final StringBuilder result = new StringBuilder();
        for (String p : set) {
            result.append("\t  ").append(p).append('\n');
        }
        return result.toString();
    }

    /**
     * Returns null when the current config or its locations cannot be loaded, and logs the error.
     * Otherwise the raw list holds one SVN refs marker per location, in location order.
     */
    protected List listMappedPaths() {
        List<SyncLocation> locations;
        try {
            final org.tmatesoft.translator.config.RepositoryConfig configModel = getContext().getCurrentConfig();
            locations = getContext().getLocations(configModel);
        } catch (org.tmatesoft.translator.util.TranslatorException e) {
            Log.getInstance().error(e);
            return null;
        }

        final List result = new ArrayList();
        for (SyncLocation location : locations) {
            result.add(location.getSvnRefsMarker());
        }

        return result;
    }

    /**
     * The changes the installer makes are recorded in the task's rollback, so the task can undo
     * them after a failure.
     */
    public AbstractInstaller setTaskContext(org.tmatesoft.translator.command.TaskContext context) {
        return setRollback(context.getRollback());
    }
}
