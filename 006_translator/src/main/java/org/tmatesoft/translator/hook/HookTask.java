/*
 * Shared run flow for hook processes. `execute` obtains the working directory and settings, opens
 * the hook log and registers the repository, then calls `runHook`. It maps each failure type to
 * its own user-facing report before rethrowing. Repository info, settings, reporter, error report
 * and daemon client are each created lazily on first use and then reused. Settings depend on the
 * repository info, and the daemon client depends on both. `runHook` checks installation
 * consistency and the error report, skips when translation is disabled, sends the subclass's
 * packet to the daemon, re-checks the report, and validates the daemon's response.
 */
package org.tmatesoft.translator.hook;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.hook2.RepositoryFormat;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.process.HookEnvironment;
import org.tmatesoft.translator.process.ProcessCommand;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.util.CommandWarningException;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.ErrorReportFileException;
import org.tmatesoft.translator.util.FileException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.LinkException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public abstract class HookTask<P extends HookSettings> extends ProcessCommand<HookEnvironment, P> {

    /**
     * Loaded on demand from the settings' error-report file; a null load result is not cached, so
     * the file is tried again on the next call.
     */
    private ErrorReport errorReport;
    /**
     * Built once on first `getDaemon` call and reused for the request and the response check.
     */
    private DaemonClient daemon;
    @Nullable
    private RepositoryInfo repositoryInfo;
    @Nullable
    private SvnGitSettings settings;
    @Nullable
    private ReportMessages reporter;

    protected HookTask(@NotNull HookEnvironment environment, @NotNull P task) {
        super(environment, task);
    }

    /**
     * The hook's command line: its name and the repository directory the hook script passes.
     */
    @NotNull
    protected P getDaemonConfig() {
        return getArguments();
    }

    /**
     * The platform the hook runs on.
     */
    @NotNull
    protected Config2 getTask() {
        return getContext();
    }

    /**
     * The directory git or svn started the hook process in.
     */
    @NotNull
    protected File getWorkingDirectory() {
        // An empty relative path resolved to absolute gives the process's current directory.
        return new File("").getAbsoluteFile();
    }

    /**
     * Locates the configured repository of the directory the hook was run for.
     */
    @NotNull
    protected RepositoryInfo resolvePaths() throws TranslatorException {
        // Default lookup starting from the directory given on the hook's command line.
        return RepositoryLocator.locateRepository(getDaemonConfig().getDirectory());
    }

    @NotNull
    protected RepositoryInfo getRepositoryInfo() throws TranslatorException {
        if (repositoryInfo == null) {
            repositoryInfo = resolvePaths();
        }
        return repositoryInfo;
    }

    @NotNull
    protected SvnGitSettings getSettings() throws TranslatorException {
        if (settings == null) {
            // Loading settings forces repository resolution first, so a failure in `resolvePaths`
            // surfaces here.
            settings = SettingsLoader.loadFromSource(getRepositoryInfo());
        }
        return settings;
    }

    @NotNull
    protected ReportMessages getReporter() {
        if (reporter == null) {
            reporter = new ReportMessages();
        }
        return reporter;
    }

    @Nullable
    private String getHookName() {
        return getDaemonConfig().getHookName();
    }

    @Override
    @SneakyThrows
    public void execute() {
        // Declared outside the try so that `reportUnexpected` can reuse whatever was obtained
        // before the failure and retry only the missing parts.
        File workingDirectory = null;
        SvnGitSettings settings = null;
        try {
            workingDirectory = getWorkingDirectory();

            settings = getSettings();

            // Logging is set up before `runHook`, so messages from the hook itself reach the
            // hook's log file.
            recordHookOutput(workingDirectory, settings);

            runHook();

        } catch (FormattedException e) {
            reportInterrupt(e);
            throw e;
        } catch (LinkException e) {
            reportRepositoryFailure(e);
            throw e;
        } catch (FileException e) {
            reportFileFailure(e);
            throw e;
        } catch (ErrorReportFileException e) {
            reportRejection(e);
            throw e;
        } catch (UsageException e) {
            reportStartFailure(e);
            throw e;
        } catch (CommandWarningException e) {
            reportHookMessage(e);
            throw e;
        } catch (TranslatorException e) {
            reportUnexpected(e, workingDirectory, settings);
            throw e;
        } catch (Throwable e) {
            reportUnexpected(e, workingDirectory, settings);
            // Anything outside the translator's own exception types is reported and then rethrown
            // wrapped as a `TranslatorException`.
            throw TranslatorException.wrap(e);
        }
    }

    protected void recordHookOutput(File workingDirectory, SvnGitSettings settings) {
        final File logsDirectory = settings.getLogsDirectory();
        final Level logLevel = settings.getLogLevel();
        // The log file is named after the hook; for example, hook name `pre-receive` gives
        // `pre-receive-hook`.
        Logger2.initFile(getHookName() + "-hook", logsDirectory, logLevel, true, true);
        // Registers the repository root together with the daemon options resolved for the current
        // working directory.
        getContext().register(getRepositoryInfo().getRootDir(), settings.getDaemon().forRepository(workingDirectory));
    }

    protected void runHook() throws TranslatorException {
        // A format mismatch throws `FormattedException` before the error report or the daemon is
        // touched.
        checkInstallation(getRepositoryInfo());

        // Abort if the error report rejects the operation.
        verifyReport();

        if (!isTranslationEnabled()) {
            Logger2.getInstance().logMessage("Translation disabled, exiting.");
            return;
        }

        final Packet request = createHookExecution();
        // Daemon output is relayed to the user through the same reporter that prints this hook's
        // other messages.
        final Packet response = getDaemon().sendCommand(request, new HookReporter(getReporter()));

        // Re-check the error report after the daemon call.
        verifyReport();

        // The response is checked only after the second report check, so a rejection recorded
        // while the daemon ran takes precedence over response errors.
        getDaemon().checkResponse(request, response);
    }

    /**
     * True when no error report exists; otherwise true only when the report has both Git and Svn
     * open.
     */
    protected boolean isTranslationEnabled() {
        if (getErrorReport() != null) {
            final boolean isFixedGit = getErrorReport().isGitEnabled();
            final boolean isFixedSvn = getErrorReport().isSvnEnabled();

            Logger2.getInstance().logFormatted("Error report found; Git open: %s; Svn open: %s", isFixedGit, isFixedSvn);

            return isFixedGit && isFixedSvn;
        }

        // No error report
        return true;
    }

    private void checkInstallation(@NotNull RepositoryInfo config) throws TranslatorException {
        // Installation is treated as consistent when no stored version is found; otherwise the
        // format recorded with that version must equal the format file's content.
        final File directory = config.getFormatFile();
        final File gitDirectory = config.getVersionDir();
        final RepositoryFormat actualRepositoryFormat = RepositoryFormat.read(directory);
        final Version actualVersion = Version.loadFrom(gitDirectory);
        if (actualVersion == null) {
            return;
        }
        if (!(actualVersion.getRepositoryFormatObject().equals(actualRepositoryFormat))) {
            final Version currentVersion = Version.getInstance();
            throw FormattedException.create("%s installation is inconsistent. Please, reinstall %s into repository at '%s'.", currentVersion.getReadableName(), currentVersion.getReadableName(), config.getDirectory());
        }
    }

    private void reportInterrupt(FormattedException e) {
        Logger2.getInstance().logException(e);
        final String message = ReportMessages.messagesOf(e);
        getReporter().printErrorLines(message);
    }

    /**
     * Archive creation failures are only logged, and the report is then printed with a null
     * archive location.
     */
    private void reportRepositoryFailure(@NotNull LinkException e) {
        Logger2.getInstance().logException(e);

        final String message = ReportMessages.messagesOf(e);
        final RepositoryKey directory = e.getDirectory();
        File errorDirectory = null;
        try {
            errorDirectory = resolveErrorDirectory(e);
        } catch (Throwable ex) {
            Logger2.getInstance().logException(ex);
        }
        getReporter().reportInvalidGitConfig(directory, errorDirectory, message);
    }

    /**
     * Prefers the current log directory. Without one, it locates the repository from the
     * exception's directory and starts a full-level log there, falling back to the process
     * directory. It then returns the archive the logger creates there.
     */
    @Nullable
    private File resolveErrorDirectory(LinkException e) {
        File errorDirectory = Logger2.getInstance().getLogDirectory();
        if (errorDirectory == null) {
            try {
                errorDirectory = RepositoryLocator.locateRepository(e.getDirectory().asPath().getDirectory()).getRoot();
                if (errorDirectory != null) {
                    Logger2.initFile(getHookName() + "-hook", errorDirectory, Level.ALL, true, true);
                }
            } catch (TranslatorException ex) {
                Logger2.getInstance().logException(ex);
            }
        }

        if (errorDirectory == null) {
            errorDirectory = new File("").getAbsoluteFile();
        }

        return Logger2.getInstance().createArchive(errorDirectory, getHookName());
    }

    private void reportFileFailure(@NotNull FileException e) {
        Logger2.getInstance().logException(e);

        final String message = ReportMessages.messagesOf(e);
        final File file = e.getFile();
        File errorDirectory = null;
        try {
            errorDirectory = resolveFileErrorDirectory(e);
        } catch (Throwable ex) {
            Logger2.getInstance().logException(ex);
        }
        getReporter().reportInvalidSvnConfig(file, errorDirectory, message);
    }

    /**
     * Unlike the link case, a failed repository lookup falls back to
     * `RepositoryLayout.forDirectory`, so a log directory is always chosen and logging is always
     * initialised.
     */
    private File resolveFileErrorDirectory(FileException e) {
        File errorDirectory = Logger2.getInstance().getLogDirectory();
        if (errorDirectory == null) {
            final File file = e.getFile();
            RepositoryInfo hookConfig;
            try {
                hookConfig = RepositoryLocator.locateRepository(file);
            } catch (TranslatorException ex) {
                hookConfig = RepositoryLayout.forDirectory(file);
            }
            errorDirectory = hookConfig.getLogDir();
            Logger2.initFile(getHookName() + "-hook", errorDirectory, Level.ALL, true, true);
        }
        return Logger2.getInstance().createArchive(errorDirectory, getHookName());
    }

    /**
     * Not logged, and protected unlike the other report methods, so subclasses may change how a
     * rejection by the error report is shown.
     */
    protected void reportRejection(@NotNull ErrorReportFileException e) {
        getReporter().reportRepositoryError(e.getFile(), e.getReport());
    }

    private void reportStartFailure(@NotNull UsageException e) {
        Logger2.getInstance().logException(e);
        // Prints a fixed header naming the hook, then the exception's messages.
        getReporter().printErrLine("Failed to start %s hook", getHookName());
        final String message = ReportMessages.messagesOf(e);
        getReporter().printErrLine(message, new Object[0]);
    }

    private void reportHookMessage(CommandWarningException e) {
        Logger2.getInstance().logException(e);
        getReporter().printIndentedMessage(e.getMessage());
    }

    /**
     * Retries the working directory and settings if they were not obtained before the failure; if
     * a retry throws, that is logged and null is passed to the reporter.
     */
    private void reportUnexpected(@NotNull Throwable e, @Nullable File workingDirectory, @Nullable SvnGitSettings settings) {
        Logger2.getInstance().logException(e);

        if (workingDirectory == null) {
            try {
                workingDirectory = getWorkingDirectory();
            } catch (TranslatorException ex) {
                Logger2.getInstance().logException(ex);
            }
        }

        if (settings == null) {
            try {
                settings = getSettings();
            } catch (TranslatorException ex) {
                Logger2.getInstance().logException(ex);
            }
        }

        final String message = ReportMessages.messagesOf(e);
        getReporter().reportTemporaryError(workingDirectory, settings, message);
    }

    /**
     * Builds the request packet that `runHook` sends to the daemon.
     */
    @NotNull
    protected abstract Packet createHookExecution() throws TranslatorException;

    /**
     * Called with a non-null report both before and after the daemon call; throwing aborts the
     * hook.
     */
    protected abstract void requireSuccess(@NotNull ErrorReport report) throws TranslatorException;

    protected AbstractRepositoryConfigurator getConfig() {
        return getRepositoryInfo().createContext(getTask());
    }

    /**
     * Returns null when there are no violations and also when the check throws, so license
     * problems never fail the hook; failures are only logged.
     */
    @Nullable
    protected String getLicenseSummary() {
        try {
            final List<LicenseViolation> violations = getLicenses();
            if (violations == null || violations.isEmpty()) {
                return null;
            }
            return ReportMessages.buildRegistrationNotice(violations);
        } catch (Throwable e) {
            Logger2.getInstance().logExceptionWithMessage(e, "License check failed");
            return null;
        }
    }

    protected List<LicenseViolation> getLicenses() {
        return getConfig().getLock().getViolations();
    }

    /**
     * A missing report means nothing to verify.
     */
    private void verifyReport() throws TranslatorException {
        final ErrorReport errorReport = getErrorReport();
        if (errorReport != null) {
            requireSuccess(errorReport);
        }
    }

    @Nullable
    protected ErrorReport getErrorReport() {
        if (errorReport == null) {
            errorReport = ErrorReport.load(getSettings().getErrorReportFile());
        }
        return errorReport;
    }

    @NotNull
    protected DaemonClient getDaemon() {
        if (daemon == null) {
            // The description passed to the client reads, for example, `'pre-receive' hook`.
            daemon = new DaemonClient(getSettings().getDaemon(), getRepositoryInfo().getDirectory(), getTask(), ConflictPolicy.DEFAULT, String.format("'%s' hook", getHookName()));
        }
        return daemon;
    }

}
