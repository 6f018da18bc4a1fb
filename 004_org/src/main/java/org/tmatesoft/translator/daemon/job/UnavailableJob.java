/*
 * Command registered under the shared-daemon start command spec that locates the repository
 * through requireDirectory but refuses to run. Execution always throws a FormattedException
 * carrying the console's operation-rejected message. The factory binds that command spec and
 * DaemonRequestArgs to this class for reflective construction.
 */
package org.tmatesoft.translator.daemon.job;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.Command;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.daemon.DaemonRequestArgs;
import org.tmatesoft.translator.daemon.ImportCommand;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.FormattedException;

public class UnavailableJob extends Command<DaemonRequestArgs> {

  @NotNull
  public static CommandFactory<DaemonRequestArgs, CommandRequest, UnavailableJob> factory() {
    return ReflectiveCommandFactory.of(
      ImportCommand.START_SHARED_DAEMON_COMMAND,
      DaemonRequestArgs.class,
      UnavailableJob.class
    );
  }

  public UnavailableJob(@NotNull CommandRequest daemon, @NotNull DaemonRequestArgs task) {
    super(daemon, task);
  }

  @NotNull
  @Override
  protected RepositoryInfo findRepository() {
    // Same lookup as SkipJob: the repository is resolved from requireDirectory.
    return RepositoryLocator.locateRepository(getArguments().requireDirectory());
  }

  @Override
  public void execute() throws FormattedException {
    // Every call fails, so the shared daemon start never proceeds past this job.
    throw new FormattedException(ConsolePrinter.formatOperationRejected());
  }
}
