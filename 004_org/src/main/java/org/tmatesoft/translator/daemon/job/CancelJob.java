/*
 * Command bound to the shutdown command spec whose execution always fails. It first starts the
 * environment's signal thread, if one exists, and then throws a FormattedException saying the
 * installation has been cancelled. The factory ties the command spec, the argument class and this
 * class together for reflective construction.
 */
package org.tmatesoft.translator.daemon.job;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.applypatch.SignalThread;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.daemon.DaemonRequestArgs;
import org.tmatesoft.translator.daemon.StopCommand;
import org.tmatesoft.translator.process.ProcessCommand;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.FormattedException;

public class CancelJob extends ProcessCommand<CommandRequest, DaemonRequestArgs> {

  @NotNull
  public static CommandFactory<DaemonRequestArgs, CommandRequest, CancelJob> factory() {
    return ReflectiveCommandFactory.of(
        StopCommand.SHUTDOWN_COMMAND,
        DaemonRequestArgs.class,
        CancelJob.class
    );
  }

  public CancelJob(@NotNull CommandRequest daemon, @NotNull DaemonRequestArgs command) {
    super(daemon, command);
  }

  @Override
  public void execute() throws FormattedException {
    // A null signal thread is simply skipped; the exception below is thrown in both cases.
    SignalThread signalThread = getEnvironment().getSignalThread();
    if (signalThread != null) {
      signalThread.start();
    }

    throw new FormattedException("Installation has been cancelled.");
  }
}
