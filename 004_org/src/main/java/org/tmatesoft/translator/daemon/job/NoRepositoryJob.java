/*
 * Command registered under the ping test command spec that rejects execution and has no
 * repository. findRepository delegates to unavailableRepository, which raises a
 * TranslatorException through sneakyThrow. The checked exception therefore escapes without a
 * throws clause, and the @NotNull return is never reached. getTarget returns null, and execute
 * throws a FormattedException with the operation-rejected message.
 */
package org.tmatesoft.translator.daemon.job;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.Command;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.daemon.DaemonRequestArgs;
import org.tmatesoft.translator.daemon.PingCommand;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

public class NoRepositoryJob extends Command<DaemonRequestArgs> {

  @NotNull
  public static CommandFactory<DaemonRequestArgs, CommandRequest, NoRepositoryJob> factory() {
    return ReflectiveCommandFactory.of(
      PingCommand.TEST_COMMAND,
      DaemonRequestArgs.class,
      NoRepositoryJob.class
    );
  }

  public NoRepositoryJob(@NotNull CommandRequest daemon, @NotNull DaemonRequestArgs task) {
    super(daemon, task);
  }

  @Override
  public void execute() throws FormattedException {
    throw new FormattedException(ConsolePrinter.formatOperationRejected());
  }

  @Override
  @Nullable
  public RepositoryInfo getTarget() {
    return null;
  }

  @NotNull
  protected RepositoryInfo unavailableRepository() {
    // sneakyThrow never returns; the throw keyword here only tells the compiler that this method
    // cannot complete normally.
    throw sneakyThrow(TranslatorException.of("Repository is not available for daemon test."));
  }

  @NotNull
  @Override
  protected RepositoryInfo findRepository() {
    return unavailableRepository();
  }

  // Rethrows the exception without declaring it in the throws clause.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original checked exception is thrown unchanged
    // at run time; at the call site T is inferred as RuntimeException.
    throw (T) thrown;
  }
}
