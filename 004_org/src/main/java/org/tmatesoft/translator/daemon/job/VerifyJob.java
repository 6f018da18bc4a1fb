/*
 * Pre-receive hook that allows execution only when the repository's error report exists and has
 * Git enabled. It runs the same check as GitCheckJob, but it does not override getTarget, so its
 * target comes from DaemonHook. A missing report is rejected with the operation-rejected message,
 * and a report with Git disabled is rejected with its description.
 */
package org.tmatesoft.translator.daemon.job;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.daemon.DaemonHook;
import org.tmatesoft.translator.daemon.GitHookOptions;
import org.tmatesoft.translator.daemon.PreReceiveHook;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.FormattedException;

public class VerifyJob extends DaemonHook {

  @NotNull
  public static CommandFactory<GitHookOptions, CommandRequest, VerifyJob> factory() {
    return ReflectiveCommandFactory.of(
      PreReceiveHook.PRE_RECEIVE_HOOK,
      GitHookOptions.class,
      VerifyJob.class
    );
  }

  public VerifyJob(@NotNull CommandRequest daemon, @NotNull GitHookOptions task) {
    super(daemon, task);
  }

  @Override
  public void execute() throws FormattedException {
    // A null report means there is nothing to confirm that Git is enabled, so the push is
    // rejected.
    ErrorReport errorReport = ErrorReport.load(getConfigurator().getRepositorySettings().getErrorReportFile());
    if (errorReport == null) {
      throw new FormattedException(ConsolePrinter.formatOperationRejected());
    } else {
      if (!errorReport.isGitEnabled()) {
        throw new FormattedException(errorReport.getDescription());
      }
    }
  }
}
