/*
 * Runs the verify command. It locates the repository and wraps its configurator in a
 * RevisionVerifier, with the task as checkpoint and a VerifyReporter as listener, then runs the
 * verification. The reporter prints progress and results while verify runs. Afterwards, its
 * mismatch flag decides whether the command ends normally or throws.
 */
package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.hook2.RevisionVerifier;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.TaskFactory;

public class VerifyProcess extends ConfigureCommandBase<VerifyOptions> {

  public static final Command VERIFY_COMMAND = new CommandDefinitionBuilder()
      .name("verify")
      .build();

  public static TaskFactory<VerifyOptions, ConfigureContext, VerifyProcess> runHooks() {
    return TaskFactory.create(VERIFY_COMMAND, VerifyOptions.class, VerifyProcess.class);
  }

  public VerifyProcess(@NotNull ConfigureContext context, @NotNull VerifyOptions options) {
    super(context, options);
  }

  @Override
  protected void run() throws TranslatorException {
    final ReportMessages output = output();

    // Passing true makes the reporter print the about header when verification starts.
    final VerifyReporter verifyReporter = new VerifyReporter(output, true);

    final RepositoryInfo repository = RepositoryLocator.locateRepository(options().getFile());
    final AbstractRepositoryConfigurator configurator = repository.configurator(session());

    final RevisionVerifier checker = new RevisionVerifier(configurator);
    // Checkpoint and listener are both set before verify is called.
    checker.setCheckpoint(task());

    checker.setListener(verifyReporter);
    checker.verify();
    // The report is printed by then; a failed verification still has to fail the command.
    if (verifyReporter.isMismatchFound()) {
      // The message names the options' file, e.g. "Verification of '/repos/project' failed.".
      throw FormattedException.create("Verification of '%s' failed.", options().getFile());
    }
  }
}
