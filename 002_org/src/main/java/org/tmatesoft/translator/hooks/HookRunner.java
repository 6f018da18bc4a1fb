/*
 * Runs a repository hook process. run resolves the repository root and config, configures logging
 * and calls execute, and sends each failure type to its own reporter before rethrowing it. execute
 * checks that the installed repository format matches the format file and checks the error report
 * through the subclass's verifyLicense. Unless the report disables translation, it then sends the
 * subclass-built hook command to the daemon client, printing message packets on the way, checks
 * the report again and completes the request. The error report and the daemon client are created
 * on first use and cached in fields, so every later call in the process shares them.
 */
package org.tmatesoft.translator.hooks;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.AbstractProcess;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.DaemonConfig;
import org.tmatesoft.translator.protocol.CommandResponse;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.GitRepoLayout;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.RepositoryFormat;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.ErrorReportFileException;
import org.tmatesoft.translator.util.FileException;
import org.tmatesoft.translator.util.FileFailureException;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.MessageException2;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class HookRunner extends AbstractProcess {

  /**
   * Daemon client built on the first getSyncContext call and reused, so send and complete in
   * execute go through the same instance.
   */
  private DaemonClient translator;
  /**
   * Cached error report; if ErrorReport.load returns null the field stays null, so the next
   * getLicenseStatus call loads the file again.
   */
  private ErrorReport licenseStatus;

  protected HookRunner(final DaemonConfig daemonConfig, final CommandDescriptor descriptor) {
    super(daemonConfig, descriptor);
  }

  /**
   * The command name of the parsed arguments, used for the log name, dump file names, console
   * messages and the daemon client label.
   */
  private String getHookName() {
    return this.getArguments().getCommandName();
  }

  // entry point

  @Override
  @SneakyThrows
  public void run() {
    // Kept null outside the try so reportError can see how far resolution got and retry the lookup
    // when it never finished.
    File repositoryDir = null;
    RepositoryConfig repositoryConfig = null;

    // Catch clauses are tried top to bottom, so an exception matching several listed types gets
    // only the first matching handler; every handler reports and then rethrows.
    try {
      repositoryDir = this.getRepositoryRoot();
      repositoryConfig = this.getConfig();

      // configure logging
      this.setupLogging(repositoryDir, repositoryConfig);

      // do run
      this.execute();
    } catch (final FileException fatalException) {
      // fatal error
      this.reportFatal(fatalException);
      throw fatalException;       // re-throw as is
    } catch (final FileFailureException failure) {
      // failed operation
      this.reportFailure(failure);
      throw failure;              // re-throw as is
    } catch (ErrorReportFileException invalidRef) {
      // Saves the report carried by the exception into the daemon's error report store before it
      // is rethrown.
      this.handleInvalidRef(invalidRef);
      throw invalidRef;           // rethrow as is
    } catch (final FormattedMessageException startFailure) {
      this.reportStartFailure(startFailure);
      throw startFailure;         // rethrow as is
    } catch (final MessageException2 messageException) {
      // just message
      this.reportMessage(messageException);
      throw messageException;     // re-throw as is
    } catch (final TranslatorException translationException) {
      // translation problems
      this.reportError(translationException, repositoryDir, repositoryConfig);
      throw translationException; // re-throw as is
    } catch (final Throwable any) {
      // Also reached by runtime exceptions and errors, including a NumberFormatException from
      // checkInstallation, since none of the earlier clauses match them.
      this.reportError(any, repositoryDir, repositoryConfig);
      // Anything that is not a TranslatorException is wrapped, so callers only ever see
      // translation exceptions.
      throw TranslatorException.wrap(any);     // re-throw wrapped
    }
  }

  // logging

  protected void setupLogging(final File repositoryDir, final RepositoryConfig repositoryConfig) {
    // Logs directory and level come from the repository config, so logging is only configured once
    // getConfig has succeeded.
    final File logsDir = repositoryConfig.getLogsDir();
    final Level logLevel = repositoryConfig.getLogLevel();

    // The log name is the hook name plus "-hook", e.g. "pre-receive-hook".
    Log.configure(this.getHookName() + "-hook", logsDir, logLevel, true, true);

    // Registers this repository's daemon options in the shared context under the location id.
    this.getContext().register(this.getLocation().getLocationId(), repositoryConfig.getDaemonOptions().forRepository(repositoryDir));
  }

  // execution

  protected void execute() throws TranslatorException {
    // The installation check runs before the license check, so an inconsistent installation stops
    // the hook before any error report is read.
    this.checkInstallation(this.getLocation());
    this.checkLicenseOrFail();

    // Disabled translation returns normally, so the hook succeeds without contacting the daemon.
    if (!this.isTranslationEnabled()) {
      Log.get().info("Translation disabled, exiting.");
      return;
    }

    final CommandResponse request = this.buildHookCommand();
    final MessageForwarder requestHandler = new MessageForwarder(this.getConsole());
    // While waiting for the response, each packet goes to the forwarder, which prints MESSAGE
    // packets to standard error.
    final CommandResponse response = this.getSyncContext().send(request, requestHandler);
    // Second check after the daemon round trip; because a non-null report stays cached, a new
    // report is only seen here if the first load returned null.
    this.checkLicenseOrFail();

    // Completion happens only when the second license check did not throw.
    this.getSyncContext().complete(request, response);
  }

  /**
   * No error report means translation is enabled; with a report both flags must be set, e.g. git
   * enabled and svn disabled gives false.
   */
  protected boolean isTranslationEnabled() {
    if (this.getLicenseStatus() == null) {
      return true;
    }

    final boolean isGitOpen = this.getLicenseStatus().isGitEnabled();
    final boolean isSvnOpen = this.getLicenseStatus().isSvnEnabled();
    Log.get().debug("Error report found; Git open: %s; Svn open: %s", isGitOpen, isSvnOpen);
    return isGitOpen && isSvnOpen;
  }

  // checks

  private void checkInstallation(final RepositoryLocation location) throws TranslatorException {
    final File formatFile = location.getFormatFile();
    final File libDir = location.getLibDir();

    // resolve format at current location
    final RepositoryFormat current = RepositoryFormat.read(formatFile);

    // recover installed info
    final Version installed = Version.loadFrom(libDir);
    // Without installed version data in the lib directory the format comparison is skipped.
    if (installed == null)
      return;

    // check version
    final RepositoryFormat expected = new RepositoryFormat(Integer.parseInt(installed.getRepositoryFormat()));
    // Any difference between the installed and the on-disk format fails the hook and asks for a
    // reinstall.
    if (!expected.equals(current)) {
      // repository version changed
      final Version info = Version.getInstance();
      throw TranslatorException.of("%s installation is inconsistent. Please, reinstall %s into repository at '%s'.", info.getReadableName(), info.getReadableName(), location.getRootDir());
    }
  }

  // post-execution

  private void reportFatal(final FileException fatalException) {
    // log to logger
    Log.get().error(fatalException);

    // get reports
    final String message = ConsolePrinter.formatErrorChain(fatalException);

    // The exception's file is passed to the console as the repository directory.
    final File repositoryDir = fatalException.getFile();

    // get dump
    File dumpFile = null;
    // A failure while writing the dump is only logged, so the console still gets the fatal error,
    // with a null dump file.
    try {
      dumpFile = this.prepareFatalReport(fatalException);
    } catch (Throwable dumpException) {
      // log as is
      Log.get().error(dumpException);
    }

    // report to console
    this.getConsole().printFatalError(repositoryDir, dumpFile, message);
  }

  /**
   * If logging was never configured (failure before setupLogging), the logs directory is taken
   * from the git layout of the exception's file and logging is reopened at Level.ALL before the
   * dump is written.
   */
  private File prepareFatalReport(final FileException fatalException) {
    // get dump file, try create logs directory
    File logsDir = Log.get().getLogsDir();
    if (logsDir == null) {
      final GitRepoLayout layout = GitRepoLayout.of(fatalException.getFile());
      logsDir = layout.getLogsDir();

      // reopen log
      Log.configure(this.getHookName() + "-hook", logsDir, Level.ALL, true, true);
    }

    // finally write dump
    return Log.get().writeDump(logsDir, this.getHookName());
  }

  /**
   * Same flow as reportFatal, but printed through printFailure and dumped by prepareFailureReport.
   */
  private void reportFailure(final FileFailureException failure) {
    // log to logger
    Log.get().error(failure);

    // get reports
    final String message = ConsolePrinter.formatErrorChain(failure);

    final File repositoryDir = failure.getFile();

    // get dump
    File dumpFile = null;
    try {
      dumpFile = this.prepareFailureReport(failure);
    } catch (Throwable dumpException) {
      // log as is
      Log.get().error(dumpException);
    }

    // report to console
    this.getConsole().printFailure(repositoryDir, dumpFile, message);
  }

  /**
   * Unlike prepareFatalReport, the logs directory comes from the opened repository location,
   * falling back to RepositoryLocator.forDirectory when opening throws.
   */
  private File prepareFailureReport(final FileFailureException failure) {
    // get dump file, try create logs directory
    File logsDir = Log.get().getLogsDir();
    if (logsDir == null) {
      final File repositoryDir = failure.getFile();
      RepositoryLocation repositoryLayout;
      try {
        repositoryLayout = RepositoryOpener.open(repositoryDir);
      } catch (TranslatorException error) {
        repositoryLayout = RepositoryLocator.forDirectory(repositoryDir);
      }
      logsDir = repositoryLayout.getLogsDirectory();

      // reopen log
      Log.configure(this.getHookName() + "-hook", logsDir, Level.ALL, true, true);
    }

    // finally write dump
    return Log.get().writeDump(logsDir, this.getHookName());
  }


  /**
   * Assumes the environment is a DaemonConfig; the cast throws ClassCastException otherwise.
   */
  protected void handleInvalidRef(ErrorReportFileException include) {
    ((DaemonConfig) this.getEnvironment()).getErrorReports().save(include.getFile(), include.getReport());
  }

  /**
   * Prints a "Failed to start" header line, then the formatted error chain on its own line.
   */
  private void reportStartFailure(final FormattedMessageException startFailure) {
    // log to logger
    Log.get().error(startFailure);

    // report to console
    this.getConsole().printErrLine("Failed to start %s hook", this.getHookName());

    // get reports
    final String message = ConsolePrinter.formatErrorChain(startFailure);
    this.getConsole().printErrLine(message);
  }

  private void reportMessage(final MessageException2 messageException) {
    // log to logger
    Log.get().error(messageException);

    // report to console
    this.getConsole().printErrLine(messageException.getMessage());
  }

  /**
   * Either argument can be null when the failure came before or during its resolution; each is
   * retried once, a retry failure is only logged, and printError may still receive null.
   */
  private void reportError(final Throwable any, File repositoryDir, RepositoryConfig repositoryConfig) {
    // log to logger
    Log.get().error(any);

    if (repositoryDir == null) {
      try {
        repositoryDir = this.getRepositoryRoot();
      } catch (final TranslatorException translationException) {
        // log and go on
        Log.get().error(translationException);
      }
    }

    if (repositoryConfig == null) {
      try {
        repositoryConfig = this.getConfig();
      } catch (final TranslatorException translationException) {
        // log and go on
        Log.get().error(translationException);
      }
    }

    final String message = ConsolePrinter.formatErrorChain(any);
    this.getConsole().printError(repositoryDir, repositoryConfig, message);
  }

  // abstract operations

  protected abstract CommandResponse buildHookCommand() throws TranslatorException;

  // license check

  protected abstract void verifyLicense(final ErrorReport errorReport) throws TranslatorException;

  /**
   * Opens the repository of the current location with the shared context on every call; nothing is
   * cached here.
   */
  protected AbstractRepository getRepoConfig() {
    return this.getLocation().openRepository(this.getContext());
  }

  /**
   * Returns null when there are no notices, and also when listing or formatting throws, so
   * building this message never fails the hook.
   */
  protected String getLicenseMessage() {
    try {
      final List entries = this.getLicenseEntries();

      if (entries == null || entries.isEmpty()) {
        return null;
      }

      return ConsolePrinter.formatRegistrationNotice(entries);
    } catch (Throwable any) {
      Log.get().warning(any, "License check failed");
      return null;
    }
  }

  protected List getLicenseEntries() {
    return this.getRepoConfig().getLocationStore().listNotices();
  }

  /**
   * Without an error report there is nothing to verify; otherwise the subclass decides whether the
   * report is fatal.
   */
  private void checkLicenseOrFail() throws TranslatorException {
    final ErrorReport report = this.getLicenseStatus();
    if (report != null) {
      this.verifyLicense(report);
    }
  }

  protected ErrorReport getLicenseStatus() {
    if (this.licenseStatus == null) {
      // The report file path comes from the repository config, so this needs getConfig to succeed.
      this.licenseStatus = ErrorReport.load(this.getConfig().getErrorReportFile());
    }

    return this.licenseStatus;
  }

  // translation
  protected DaemonClient getSyncContext () {
    // Created lazily with the repository's daemon options and path, the shared context, the
    // default cleaner and a label such as "'pre-receive' hook".
    if (this.translator == null) {
      this.translator = new DaemonClient(
        this.getConfig().getDaemonOptions(),
        this.getLocation().getRepositoryPath(),
        this.getContext(),
        RepositoryCleaner.DEFAULT,
        String.format("'%s' hook", this.getHookName())
      );
    }

    return this.translator;
  }

}
