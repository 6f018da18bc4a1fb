/*
 * Command bound to the fetch command spec that locates the repository from the request's
 * directory. It allows execution only when the repository's error report exists and has SVN
 * enabled. A missing report gives the operation-rejected message and a report with SVN disabled
 * gives its description, either thrown as FormattedException. When the check passes, execute
 * returns and does nothing more.
 */
package org.tmatesoft.translator.daemon.job;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.Command;
import org.tmatesoft.translator.daemon.CommandArgs;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.daemon.FetchTask;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.FormattedException;

public class ProbeJob extends Command<CommandArgs> {

  @NotNull
  public static CommandFactory<CommandArgs, CommandRequest, ProbeJob> factory() {
    return ReflectiveCommandFactory.of(
      FetchTask.FETCH_COMMAND_SPEC,
      CommandArgs.class,
      ProbeJob.class
    );
  }

  public ProbeJob(@NotNull CommandRequest daemon, @NotNull CommandArgs task) {
    super(daemon, task);
  }

  @NotNull
  @Override
  protected RepositoryInfo findRepository() {
    return RepositoryLocator.locateRepository(getArguments().getDirectory());
  }

  @Override
  public void execute() throws FormattedException {
    // The same check as the Git hooks, except that it tests isSvnEnabled.
    ErrorReport errorReport = ErrorReport.load(getConfigurator().getRepositorySettings().getErrorReportFile());
    if (errorReport == null) {
      throw new FormattedException(ConsolePrinter.formatOperationRejected());
    } else {
      if (!errorReport.isSvnEnabled()) {
        // The report's own description explains to the caller why SVN is disabled.
        throw new FormattedException(errorReport.getDescription());
      }
    }
  }
}
