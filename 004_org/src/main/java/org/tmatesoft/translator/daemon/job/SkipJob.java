package org.tmatesoft.translator.daemon.job;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.ConfigLocator;
import org.tmatesoft.translator.chook.ConfigLocatorFactory;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.daemon.DaemonJob;
import org.tmatesoft.translator.daemon.SkipArguments;
import org.tmatesoft.translator.daemon.SkipCommand;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.FormattedException;

/**
 * Job for the skip command; it always fails with the unavailable message.
 */
public class SkipJob extends DaemonJob<SkipArguments> {

  @NotNull
  public static CommandFactory<SkipArguments, CommandRequest, SkipJob> factory() {
    return ReflectiveCommandFactory.of(
      SkipCommand.SKIP_COMMAND,
      SkipArguments.class,
      SkipJob.class
    );
  }

  public SkipJob(@NotNull CommandRequest daemon, @NotNull SkipArguments task) {
    super(daemon, task);
  }

  @NotNull
  @Override
  protected ConfigLocator getConfigLocator() {
    // Config is resolved from the repository path although execute does not use it.
    return ConfigLocatorFactory.create(getArguments().getRepositoryPath());
  }

  @Override
  public void execute() throws FormattedException {
    throw new FormattedException(ConsolePrinter.formatOperationRejected());
  }
}
