/*
 * Handles the shutdown daemon command, which ShutdownDefinition parses. On execution it asks the
 * context's daemon to shut down, passing true and the reason SHUTDOWN_COMMAND.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandExecution;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class ShutdownCommand extends CommandExecution {
  
  public static final String SHUTDOWN_NAME = "shutdown";
  
  public static final Command SPEC = new CommandDefinitionBuilder()
      .name(SHUTDOWN_NAME)
      .build();
  
  public static ProcessFactory describe() {
    return ProcessFactory.create(SPEC, ShutdownDefinition.class, ShutdownCommand.class);
  }

  public ShutdownCommand(CommandContext context, ShutdownDefinition definition) {
    super(context, definition);
  }
  
  @Override
  public void execute() throws TranslatorException {
    // A false return is turned into a TranslatorException, so the command reports failure instead
    // of completing silently.
    if (!((CommandContext) getContext()).getDaemon().requestShutdown(true, ShutdownReason.SHUTDOWN_COMMAND)) {
      throw TranslatorException.of("Failed to shutdown daemon process.");
    }
  }
  
}
