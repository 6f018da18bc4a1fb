/*
 * Parses the fetch daemon command line. Option lookup uses the option list held by PushCommand,
 * and exactly one positional argument is required, which is later read as the target directory.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchDaemonCommand extends AbstractCommand {
  
  public FetchDaemonCommand(CommandLineInput descriptor) throws TranslatorException {
    super(descriptor);
  }
  
  @Override
  protected CommandOption findOption(String name, boolean valued) {
    return findOptionIn(name, valued, PushCommand.PUSH_COMMAND.getOptions());
  }

  @Override
  protected void initialize() throws TranslatorException {
    // Any count other than one, including zero, fails with the whole command line in the message.
    // getDirectory relies on this check when it reads index 0 without a bounds check.
    if (getPositionalArgs().size() != 1) {
      throw TranslatorException.of("Invalid arguments for fetch daemon command %s.", getCommandLine());
    }
  }
  
  /**
   * True when the ASYNC option is given.
   */
  public boolean isAsync() {
    return hasOption(CommandOption.ASYNC);
  }
  
  public File getDirectory() {
    return (File) getPositionalFiles().get(0);
  }
}
