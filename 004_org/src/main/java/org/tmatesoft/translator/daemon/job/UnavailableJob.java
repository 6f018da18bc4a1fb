package org.tmatesoft.translator.daemon.job;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.ConfigLocator;
import org.tmatesoft.translator.chook.ConfigLocatorFactory;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.daemon.DaemonJob;
import org.tmatesoft.translator.daemon.UnavailableArguments;
import org.tmatesoft.translator.daemon.UnavailableCommand;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.FormattedException;

/**
 * Job for the unavailable command; it always fails with the unavailable message.
 */
public class UnavailableJob extends DaemonJob<UnavailableArguments> {

  @NotNull
  public static CommandFactory<UnavailableArguments, CommandRequest, UnavailableJob> factory() {
    return ReflectiveCommandFactory.of(
      UnavailableCommand.UNAVAILABLE_COMMAND,
      UnavailableArguments.class,
      UnavailableJob.class
    );
  }

  public UnavailableJob(@NotNull CommandRequest daemon, @NotNull UnavailableArguments task) {
    super(daemon, task);
  }

  @NotNull
  @Override
  protected ConfigLocator getConfigLocator() {
    // The config is still located from the repository path even though execute never reads it.
    return ConfigLocatorFactory.create(getArguments().getRepositoryPath());
  }

  @Override
  public void execute() throws FormattedException {
    // Always throws, so callers see this command as a failure.
    throw new FormattedException(ConsolePrinter.formatOperationRejected());
  }
}
