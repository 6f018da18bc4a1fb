package org.tmatesoft.translator.daemon.job;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.daemon.GitArguments;
import org.tmatesoft.translator.daemon.GitJob;
import org.tmatesoft.translator.daemon.VerifyCommand;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.FormattedException;

/**
 * Same check as GitCheckJob but keeps GitJob's target; fails unless the report enables Git.
 */
public class VerifyJob extends GitJob {

  @NotNull
  public static CommandFactory<GitArguments, CommandRequest, VerifyJob> factory() {
    return ReflectiveCommandFactory.of(
      VerifyCommand.VERIFY_COMMAND,
      GitArguments.class,
      VerifyJob.class
    );
  }

  public VerifyJob(@NotNull CommandRequest daemon, @NotNull GitArguments task) {
    super(daemon, task);
  }

  @Override
  public void execute() throws FormattedException {
    ErrorReport errorReport = ErrorReport.load(getJobContext().getErrorReportFile());
    // Absent report counts as unavailable, never as success.
    if (errorReport == null) {
      throw new FormattedException(ConsolePrinter.formatOperationRejected());
    } else {
      if (!errorReport.isGitEnabled()) {
        throw new FormattedException(errorReport.getDescription());
      }
    }
  }
}
