/*
 * Runs the unregister command. run locates the repository, requires the key file from the options,
 * and prints the version. It then gets an ActivateCommand from the configurator, gives it the
 * command definition, the key file and the reporter, and activates it. Any throwable from that
 * sequence prints the failure banner, undoes the task's recorded steps, and is rethrown wrapped as
 * a TranslatorException.
 */
package org.tmatesoft.translator.cli;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.TaskFactory;

public class UnregisterProcess extends ConfigureCommandBase<UnregisterOptions> {

  /**
   * Declares only the key option and is built with setEnabled(false), while isEnabled below
   * returns true.
   */
  static final Command UNREGISTER_COMMAND = new CommandDefinitionBuilder()
      .name("unregister")
      .option(ProductTexts.keyOption)
      .setEnabled(false)
      .build();

  @NotNull
  public static TaskFactory<UnregisterOptions, ConfigureContext, UnregisterProcess> runHooks() {
    return TaskFactory.create(UNREGISTER_COMMAND, UnregisterOptions.class, UnregisterProcess.class);
  }

  public UnregisterProcess(@NotNull ConfigureContext context, @NotNull UnregisterOptions options) {
    super(context, options);
  }

  @Override
  protected void run() throws TranslatorException {
    final RepositoryInfo repository = RepositoryLocator.locateRepository(options().getFile());
    final AbstractRepositoryConfigurator configurator = repository.configurator(session());

    // Checked again here although configure already reports it. When the key is absent, run
    // reports it and returns before printing anything or touching the repository.
    File keyFile = options().getRepositoryFile();
    if (keyFile == null) {
      options().reportMissingOption(ProductTexts.keyOption);
      return;
    }

    final UnregisterReporter reporter = new UnregisterReporter(output());
    reporter.begin();

    // Catching Throwable means errors, not only exceptions, also trigger the undo.
    try {
      final ActivateCommand unregisterCommand = configurator.createHookState();

      unregisterCommand.setProcess(options().getDefinition());
      unregisterCommand.setKeyFile(keyFile);
      unregisterCommand.setKey(reporter);
      unregisterCommand.activate();
    } catch (Throwable t) {
      undoAndRethrow(t, reporter);
    }
  }

  /**
   * The failure banner is printed before undoAll runs. A failure while undoing is only logged, so
   * the original throwable, wrapped, is what propagates.
   */
  private void undoAndRethrow(Throwable t, UnregisterReporter reporter) throws TranslatorException {
    reporter.failed();
    try {
      undoTask().undoAll();
    } catch (Throwable cause) {
      Logger2.getInstance().logExceptionFormatted(cause, "An exception occurred while undoing of '%s' command.",
          options().getCommandName());
    }
    throw TranslatorException.wrap(t);
  }

  @Override
  public boolean isEnabled() {
    return true;
  }
}
