/*
 * Describes one kind of command: its definition, a test for whether it handles a given string, and
 * factories for its descriptor and executor.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.util.TranslatorException;

public interface CommandRegistry2 {

  Command getDefinition();

  boolean accepts(String s);

  CommandDescriptor createCommand(CommandLineInput commandLineinput) throws TranslatorException;

  CommandExecution createExecutor(CommandContext context, CommandDescriptor descriptor) throws TranslatorException;

}
