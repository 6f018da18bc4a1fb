/*
 * Defines the start-shared-daemon command and registers StartSchedulerDefinition as its parser. On
 * execution it passes the parsed directory to the daemon's startSharedDaemon. The command has no
 * single repository, so createProject returns null.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.repository.RepositoryLocation;

public class StartSharedDaemonCommand extends DaemonCommand {
  
  public static final String COMMAND_NAME = "start-shared-daemon";
  
  public static final Command SPEC = new CommandDefinitionBuilder()
      .name(COMMAND_NAME)
      .build();
  
  public static ProcessFactory describe() {
    return ProcessFactory.create(SPEC, StartSchedulerDefinition.class, StartSharedDaemonCommand.class);
  }
  
  public StartSharedDaemonCommand(CommandContext context, StartSchedulerDefinition definition) {
    super(context, definition);
  }
  
  @Override
  public void execute() {
    final File dir = ((StartSchedulerDefinition) getDefinition()).getDir();
    getDaemon().startSharedDaemon(dir);
  }
  
  @Override
  protected RepositoryLocation createProject() {
    // null, because execute works only with the directory from the definition and never reads a
    // project location.
    return null;
  }
  
}
