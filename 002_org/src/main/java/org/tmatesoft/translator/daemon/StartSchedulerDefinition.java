/*
 * Parses the start-shared-daemon arguments: exactly one argument is required, and it becomes the
 * shared daemon directory.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.TranslatorException;

public class StartSchedulerDefinition implements CommandDescriptor {
  
  private final File dir;
  
  public StartSchedulerDefinition(CommandLine descriptor) throws TranslatorException {
    final List list = descriptor.getArguments();
    
    if (list.size() != 1) {
      // Zero arguments and several arguments both fail, with the list shown in the message.
      throw TranslatorException.of("Invalid arguments for start scheduler command %s.", list);
    }
    
    dir = new File((String) list.get(0));
  }
  
  @Override
  public String commandName() {
    // The name comes from StartSharedDaemonCommand.SPEC, so this parser matches that command.
    return StartSharedDaemonCommand.SPEC.getName();
  }
  
  final File getDir() {
    return dir;
  }
  
}
