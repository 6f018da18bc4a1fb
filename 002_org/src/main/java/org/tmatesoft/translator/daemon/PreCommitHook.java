/*
 * Runs the pre-commit hook command. descriptor() registers the pre-commit spec so that instances
 * are built reflectively from a request and PreCommitArguments. The repository is located from the
 * hook script's path. execute() logs the transaction and hands it to a fetcher built over the
 * configurator's repository access.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.MessageException2;

public class PreCommitHook extends Command<PreCommitArguments> {
  static final CommandSpec PRE_COMMIT_KIND = new CommandSpecBuilder()
      .name("pre-commit")
      .build();

  public static CommandFactory<PreCommitArguments, CommandRequest, PreCommitHook> descriptor() {
    return ReflectiveCommandFactory.of(PRE_COMMIT_KIND, PreCommitArguments.class, PreCommitHook.class);
  }

  public PreCommitHook(CommandRequest ctx, PreCommitArguments arguments) {
    super(ctx, arguments);
  }

  @Override
  protected RepositoryInfo findRepository() {
    // Resolution starts from the script path, which is the first command-line argument.
    return RepositoryLocator.locateRepository(((PreCommitArguments) getArguments()).getScriptFile());
  }

  @Override
  public void execute() throws MessageException2 {
    String transaction = ((PreCommitArguments) getArguments()).getTransaction();
    Log.getInstance().log("Running pre-commit command for transaction %s.", transaction);
    createFetcher(getConfigurator().getRepositoryAccess()).runHook(transaction);
  }
}
