/*
 * Defines the start daemon command and registers StartDaemonDefinition as its parser. The project
 * location is opened from the parsed directory. execute takes the location's sync queue factory
 * and creates a sync from it.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.repository.SyncQueueFactory;

public class StartCommand extends DaemonCommand {

  static final Command SPEC = new CommandDefinitionBuilder()
      .name("start")
      .build();
  
  public static ProcessFactory describe() {
    return ProcessFactory.create(SPEC, StartDaemonDefinition.class, StartCommand.class);
  }
  
  public StartCommand(CommandContext context, StartDaemonDefinition definition) {
    super(context, definition);
  }
  
  @Override
  protected RepositoryLocation createProject() {
    return RepositoryOpener.open(((StartDaemonDefinition) getDefinition()).getDir());
  }

  @Override
  public void execute() {
    Log.get().info("Running start command.");
    
    final SyncQueueFactory queueFactory = getLocation().getSyncQueueFactory();
    
    // The returned sync is not kept and run is never called on it, unlike in PushCommand.
    createSync(queueFactory);
  }
  
}
