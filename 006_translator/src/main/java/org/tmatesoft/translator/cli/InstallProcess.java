/*
 * Runs the install command. It finds the repository at the configured path, asks its configurator
 * for a sync installer, wires the options, undo log, reporters and context into that installer,
 * and executes it. A single InstallReporter is started before the installer is created and
 * finished only after execute returns. Any throwable, including one raised while locating the
 * repository, goes to handleFailure. handleFailure reports it, undoes recorded changes when the
 * context allows, and rethrows it wrapped as a TranslatorException.
 */
package org.tmatesoft.translator.cli;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.BaseInstaller;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.TaskFactory;

public class InstallProcess extends ConfigureCommandBase<ExtraOptions> {

  /**
   * All six ExtraOptions options are registered, clone included, so parsing accepts them and
   * ExtraOptions.validate can give its own messages for the ones it refuses.
   */
  private static final Command installProcess = new CommandDefinitionBuilder()
    .setName("install")
    .addOption(ExtraOptions.rebuildOption)
    .addOption(ExtraOptions.recoverOption)
    .addOption(ExtraOptions.cloneOption)
    .addOption(ExtraOptions.rebuildFromRevisionOption)
    .addOption(ExtraOptions.refetchOption)
    .addOption(ExtraOptions.noTranslateOption)
    .build();

  @NotNull
  public static TaskFactory<ExtraOptions, ConfigureContext, InstallProcess> runHooks() {
    return TaskFactory.create(installProcess, ExtraOptions.class, InstallProcess.class);
  }

  public InstallProcess(@NotNull ConfigureContext context, @NotNull ExtraOptions options) {
    super(context, options);
  }

  @Override
  protected void run() throws TranslatorException {
    final File path = getOptions().getRepositoryPath();

    final InstallReporter reporter = new InstallReporter(getReporter(), getOptions());
    final VerifyReporter verifyReporter = new VerifyReporter(getReporter(), false);
    final ShutdownReporter shutdownReporter = new ShutdownReporter(getReporter(), true, false);

    // onStart stamps the start time that reportSuccess subtracts to get the total time, so it has
    // to come before execute.
    reporter.onStart();
    try {
      final BaseInstaller installer = RepositoryLocator.locateRepository(path)
        .createConfigurator(getEnvironment()).createSyncInstaller();

      installer.applyOptions(getOptions());
      installer.setUndoLog(getUndoLog());
      installer.setReporter(reporter);
      installer.setSettings(verifyReporter);
      installer.setShutdownReporter(shutdownReporter);
      installer.setPolicy(getContext());

      installer.execute();

      reporter.onFinish();
    } catch (Throwable e) {
      handleFailure(e, reporter);
    }
  }

  private void handleFailure(Throwable e, InstallReporter reporter) throws TranslatorException {
    // A cancellation is reported as interrupted and rethrown without undo, which leaves the work
    // done so far in place. The interruption report prints the command to run to continue later.
    if (e instanceof CancelledException) {
      reporter.onReset();
      throw TranslatorException.wrap(e);
    }

    reporter.onClose();
    // A failing undo is only logged, so the exception rethrown below is still the original one.
    if (getContext().canUndo()) {
      try {
        getContext().undo();
        reporter.onCancel();
      } catch (Throwable undoException) {
        Logger2.getInstance().logExceptionFormatted(undoException, "An exception occurred while undoing of '%s' command.", getOptions().getCommandName());
      }
    }

    throw TranslatorException.wrap(e);
  }
}
