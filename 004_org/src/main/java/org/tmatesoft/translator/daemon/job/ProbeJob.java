package org.tmatesoft.translator.daemon.job;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.ConfigLocator;
import org.tmatesoft.translator.chook.ConfigLocatorFactory;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.daemon.DaemonJob;
import org.tmatesoft.translator.daemon.ProbeArguments;
import org.tmatesoft.translator.daemon.ProbeCommand;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.FormattedException;

/**
 * Probe succeeds only when an error report exists and says SVN is enabled.
 */
public class ProbeJob extends DaemonJob<ProbeArguments> {

  @NotNull
  public static CommandFactory<ProbeArguments, CommandRequest, ProbeJob> factory() {
    return ReflectiveCommandFactory.of(
      ProbeCommand.PROBE_COMMAND,
      ProbeArguments.class,
      ProbeJob.class
    );
  }

  public ProbeJob(@NotNull CommandRequest daemon, @NotNull ProbeArguments task) {
    super(daemon, task);
  }

  @NotNull
  @Override
  protected ConfigLocator getConfigLocator() {
    return ConfigLocatorFactory.create(getArguments().getRepositoryPath());
  }

  @Override
  public void execute() throws FormattedException {
    ErrorReport errorReport = ErrorReport.load(getJobContext().getErrorReportFile());
    // No report means the state is unknown, so the probe fails with the generic unavailable
    // message.
    if (errorReport == null) {
      throw new FormattedException(ConsolePrinter.formatOperationRejected());
    } else {
      if (!errorReport.isSvnEnabled()) {
        // SVN disabled: the stored description explains why to the caller.
        throw new FormattedException(errorReport.getDescription());
      }
    }
  }
}
