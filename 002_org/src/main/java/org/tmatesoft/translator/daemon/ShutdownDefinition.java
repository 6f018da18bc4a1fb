/*
 * Parser for the shutdown command. It ignores the command line and reports the literal name
 * "shutdown".
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.CommandLine;

public class ShutdownDefinition implements CommandDescriptor {
  
  public ShutdownDefinition(CommandLine descriptor) {
  }
  
  @Override
  public String commandName() {
    return "shutdown";
  }
  
}
