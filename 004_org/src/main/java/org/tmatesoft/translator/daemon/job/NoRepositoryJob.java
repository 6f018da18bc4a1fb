package org.tmatesoft.translator.daemon.job;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.ConfigLocator;
import org.tmatesoft.translator.chook.repository.RepositoryConfigLocator;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.daemon.DaemonJob;
import org.tmatesoft.translator.daemon.JobTarget;
import org.tmatesoft.translator.daemon.NoRepositoryArguments;
import org.tmatesoft.translator.daemon.NoRepositoryCommand;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Job for a command with no repository; it has no target and no config.
 */
public class NoRepositoryJob extends DaemonJob<NoRepositoryArguments> {

  @NotNull
  public static CommandFactory<NoRepositoryArguments, CommandRequest, NoRepositoryJob> factory() {
    return ReflectiveCommandFactory.of(
      NoRepositoryCommand.NO_REPOSITORY_COMMAND,
      NoRepositoryArguments.class,
      NoRepositoryJob.class
    );
  }

  public NoRepositoryJob(@NotNull CommandRequest daemon, @NotNull NoRepositoryArguments task) {
    super(daemon, task);
  }

  @Override
  public void execute() throws FormattedException {
    throw new FormattedException(ConsolePrinter.formatOperationRejected());
  }

  @Override
  @Nullable
  public JobTarget getTarget() {
    // Null target means no repository is tied to this job.
    return null;
  }

  @NotNull
  protected RepositoryConfigLocator unavailableRepository() {
    // Always throws, so the @NotNull return is never actually produced.
    throw sneakyThrow(TranslatorException.of("Repository is not available for daemon test."));
  }

  @NotNull
  @Override
  protected ConfigLocator getConfigLocator() {
    // Any attempt to locate config fails with a TranslatorException.
    return unavailableRepository();
  }

  // Rethrows the exception without declaring it in the throws clause.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the checked exception passes through undeclared.
    throw (T) thrown;
  }
}
