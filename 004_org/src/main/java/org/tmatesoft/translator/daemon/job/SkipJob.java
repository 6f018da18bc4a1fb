/*
 * Command registered under the status start command spec that locates the repository through
 * requireDirectory and then refuses execution. Execution always throws a FormattedException with
 * the operation-rejected message. The factory binds that command spec and DaemonRequestArgs to
 * this class for reflective construction.
 */
package org.tmatesoft.translator.daemon.job;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.Command;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.daemon.DaemonRequestArgs;
import org.tmatesoft.translator.daemon.StatusCommand;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.FormattedException;

public class SkipJob extends Command<DaemonRequestArgs> {

  @NotNull
  public static CommandFactory<DaemonRequestArgs, CommandRequest, SkipJob> factory() {
    return ReflectiveCommandFactory.of(
      StatusCommand.START_COMMAND,
      DaemonRequestArgs.class,
      SkipJob.class
    );
  }

  public SkipJob(@NotNull CommandRequest daemon, @NotNull DaemonRequestArgs task) {
    super(daemon, task);
  }

  @NotNull
  @Override
  protected RepositoryInfo findRepository() {
    // Uses requireDirectory where DisabledJob and ProbeJob use getDirectory.
    return RepositoryLocator.locateRepository(getArguments().requireDirectory());
  }

  @Override
  public void execute() throws FormattedException {
    // Every call fails, so the start request never proceeds past this job.
    throw new FormattedException(ConsolePrinter.formatOperationRejected());
  }
}
