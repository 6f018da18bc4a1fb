/*
 * Lets callers read the command name a descriptor was created for.
 */
package org.tmatesoft.translator.process;

public interface CommandDescriptor {

  String commandName();
}
