/*
 * Defines the push daemon command, whose only option is ASYNC, and registers FetchDaemonCommand as
 * its argument parser. On execution it opens the repository at the parsed directory, builds a sync
 * through the inherited createSync, and runs it with an OutputAdapter over the command context.
 * With ASYNC the adapter is passed directly; otherwise it is wrapped in a DelegatingSyncListener.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandRegistration;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.repository.SyncQueueFactory;
import org.tmatesoft.translator.sync.DelegatingSyncListener;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.TranslationException;

public class PushCommand extends DaemonCommand {
  
  static final Command spec = new CommandBuilder()
      .name("push")
      .option(CommandOption.ASYNC)
      .build();
  
  public static CommandRegistration describe() {
    return ProcessFactory.create(spec, FetchDaemonCommand.class, PushCommand.class);
  }

  public PushCommand(CommandContext context, FetchDaemonCommand definition) {
    super(context, definition);
  }
  
  @Override
  protected RepositoryLocation getRepository() {
    // The directory is the single positional argument that FetchDaemonCommand.initialize required.
    return RepositoryOpener.open(((FetchDaemonCommand) getDefinition()).getDirectory());
  }
  
  @Override
  public void execute() throws TranslationException {
    Log.get().info("Running push command.");
    
    final SyncQueueFactory queueFactory = getLocation().getSyncQueueFactory();
    final OutputAdapter task = new OutputAdapter((CommandContext) getContext());
    
    // Both branches run a fresh sync. They differ only in whether the adapter is wrapped, and the
    // cast in the else branch selects the SyncListener overload of run.
    if (((FetchDaemonCommand) getDefinition()).isAsync()) {
      createSync(queueFactory).run(task);
    } else {
      final DelegatingSyncListener listener = new DelegatingSyncListener(task);
      createSync(queueFactory).run((SyncListener) listener);
    }
  }
  
}
