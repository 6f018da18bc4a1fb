/*
 * Parses the start command's arguments: exactly one argument is required, and it becomes the
 * directory.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.TranslatorException;

public class StartDaemonDefinition implements CommandDescriptor {
  
  private final File dir;
  
  public StartDaemonDefinition(CommandLine descriptor) throws TranslatorException {
    final List list = descriptor.getArguments();
    
    // Zero arguments and several arguments both fail, and the argument list itself goes into the
    // message.
    if (list.size() != 1) {
      throw TranslatorException.of("Invalid arguments for start daemon command %s.", list);
    }
    
    dir = new File((String) list.get(0));
  }
  
  @Override
  public String commandName() {
    // The name is read from StartCommand.SPEC, so the two cannot drift apart.
    return StartCommand.SPEC.getName();
  }
  
  final File getDir() {
    return dir;
  }
  
}
