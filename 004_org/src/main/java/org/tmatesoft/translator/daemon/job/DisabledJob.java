/*
 * Command registered under the push command spec that can locate its repository from the request's
 * directory but refuses to run. Execution always throws a FormattedException carrying the
 * console's operation-rejected message. The factory maps the push spec and the PushRequest
 * argument class to this class for reflective construction.
 */
package org.tmatesoft.translator.daemon.job;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.Command;
import org.tmatesoft.translator.daemon.PushRequest;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.daemon.PushCommand;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.FormattedException;

public class DisabledJob extends Command<PushRequest> {

  @NotNull
  public static CommandFactory<PushRequest, CommandRequest, DisabledJob> factory() {
    // Takes the base PushRequest arguments; only the repository path is used.
    return ReflectiveCommandFactory.of(
        PushCommand.PUSH_COMMAND,
        PushRequest.class,
        DisabledJob.class
    );
  }

  public DisabledJob(@NotNull CommandRequest daemon, @NotNull PushRequest command) {
    super(daemon, command);
  }

  @NotNull
  @Override
  protected RepositoryInfo findRepository() {
    // Resolves the repository through getDirectory, whereas SkipJob and UnavailableJob use
    // requireDirectory.
    return RepositoryLocator.locateRepository(getArguments().getDirectory());
  }

  @Override
  public void execute() throws FormattedException {
    // Every call fails here, so the request's push never proceeds past this job.
    throw new FormattedException(ConsolePrinter.formatOperationRejected());
  }
}
