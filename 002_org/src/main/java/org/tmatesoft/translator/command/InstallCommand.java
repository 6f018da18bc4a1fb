/*
 * Runs the install command. commandSpec names it and accepts six repository options, and runHook
 * pairs that spec with RepositoryCommand for parsing and this class for execution. doExecute opens
 * the repository at the path from the options, builds an installer, gives it the options, task
 * context, console reporter, shutdown listener and cleaner, and runs it. Any throwable goes to
 * handleFailure, which reports the outcome, may undo the task, and rethrows the error as a
 * TranslatorException.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.repository.AbstractInstaller;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

public class InstallCommand extends CommandBase<RepositoryCommand> {

  private static final Command commandSpec = new CommandDefinitionBuilder()
      .setName("install")
      .addOption(RepositoryCommand.rebuildOption)
      .addOption(RepositoryCommand.recoverOption)
      .addOption(RepositoryCommand.cloneOption)
      .addOption(RepositoryCommand.rebuildFromRevisionOption)
      .addOption(RepositoryCommand.refetchOption)
      .addOption(RepositoryCommand.noTranslateOption)
      .build();

  public static ProcessFactory runHook() {
    return ProcessFactory.create(commandSpec, RepositoryCommand.class, InstallCommand.class);
  }

  public InstallCommand(TaskContext taskContext, RepositoryCommand command) {
    super(taskContext, command);
  }

  @Override
  protected void doExecute() throws TranslatorException {
    final File gitRepository = getCommand().getRepositoryFile();

    final ConsoleInstallListener reporter = new ConsoleInstallListener(getPrinter(), getCommand());
    final ShutdownListener shutdownListener = new ShutdownListener(getPrinter(), true, false);
    // onStart runs before the installer is built, so a failure while opening the repository is
    // still reported through the started reporter.
    reporter.onStart();
    try {
      final AbstractInstaller installer = RepositoryOpener.open(gitRepository)
        .openRepository(getSettings())
        .createInstaller();

      installer.applyOptions(getCommand());
      installer.setTaskContext(getTaskContext());
      installer.setReporter(reporter);
      installer.setShutdownListener(shutdownListener);
      // The cast sits inside the try. A cleaner of another type therefore fails with
      // ClassCastException and is handled as a failure, including the undo step.
      installer.setCleaner((RepositoryCleaner) getCleaner());
      installer.execute();

      reporter.onComplete();
    } catch (final Throwable error) {
      handleFailure(error, reporter);
    }
  }

  private void handleFailure(final Throwable error, final ConsoleInstallListener reporter) throws TranslatorException {
    // A FormattedException counts as an interruption, so no undo is tried.
    if (error instanceof FormattedException) {
      reporter.onInterrupted();
      throw TranslatorException.wrap(error);
    } else {
      reporter.onFailed();
      // If undo throws, the undo error is only logged and reset is skipped; the original error is
      // still rethrown below.
      if (getTaskContext().isUndoable()) {
        try {
          getTaskContext().undo();
          reporter.reset();
        } catch (final Throwable undoError) {
          Log.getInstance().logFormatted(undoError, "An exception occurred while undoing of '%s' command.", getCommand().getName());
        }
      }
      throw TranslatorException.wrap(error);
    }
  }

}
