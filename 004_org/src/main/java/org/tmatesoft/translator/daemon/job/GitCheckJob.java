/*
 * Daemon hook for the post-receive version check that lets execution pass only when the
 * repository's error report exists and has Git enabled. A missing report yields the
 * operation-rejected message, and a report with Git disabled yields its own description, both
 * thrown as FormattedException. When Git is enabled, execute returns without doing anything
 * further. getTarget returns null, so the hook exposes no repository target.
 */
package org.tmatesoft.translator.daemon.job;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.daemon.DaemonHook;
import org.tmatesoft.translator.daemon.GitHookOptions;
import org.tmatesoft.translator.daemon.PostReceiveVersionCheck;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.FormattedException;

public class GitCheckJob extends DaemonHook {

  @NotNull
  public static CommandFactory<GitHookOptions, CommandRequest, GitCheckJob> factory() {
    return ReflectiveCommandFactory.of(
      PostReceiveVersionCheck.descriptor,
      GitHookOptions.class,
      GitCheckJob.class
    );
  }

  public GitCheckJob(@NotNull CommandRequest daemon, @NotNull GitHookOptions task) {
    super(daemon, task);
  }

  @Override
  public void execute() throws FormattedException {
    // The report file comes from the configurator's repository settings, and a null result from
    // load is treated as no report.
    ErrorReport errorReport = ErrorReport.load(getConfigurator().getRepositorySettings().getErrorReportFile());
    if (errorReport == null) {
      throw new FormattedException(ConsolePrinter.formatOperationRejected());
    } else {
      if (!errorReport.isGitEnabled()) {
        // The report's own description becomes the message shown to the caller.
        throw new FormattedException(errorReport.getDescription());
      }
    }
  }

  @Override
  @Nullable
  public RepositoryInfo getTarget() {
    // No repository info is offered as the target.
    return null;
  }
}
