package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.util.MessageException2;

/**
 * Hook command run for a Subversion pre-commit; it hands the transaction name to the sync queue
 * and logs it first.
 */
public class PreCommitHook extends DaemonCommand {
  static final Command PRE_COMMIT_KIND = new CommandDefinitionBuilder()
      .name("pre-commit")
      .build();

  public static ProcessFactory descriptor() {
    return ProcessFactory.create(PRE_COMMIT_KIND, PreCommitArguments.class, PreCommitHook.class);
  }

  public PreCommitHook(CommandContext ctx, PreCommitArguments arguments) {
    super(ctx, arguments);
  }

  @Override
  protected RepositoryLocation createProject() {
    // The repository is resolved from the hook script path given as the first argument, not from
    // the working directory.
    return RepositoryOpener.open(((PreCommitArguments) getArguments()).getScriptFile());
  }

  @Override
  public void execute() throws MessageException2 {
    String transaction = ((PreCommitArguments) getArguments()).getTransaction();
    Log.getInstance().log("Running pre-commit command for transaction %s.", transaction);
    // The transaction is passed to the queue's runHook; what that does depends on the queue
    // implementation.
    syncQueueFor(fetchResult().createRepositoryHandle()).runHook(transaction);
  }
}
