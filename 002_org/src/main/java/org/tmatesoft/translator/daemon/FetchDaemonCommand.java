package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.process.AbstractCommandDescriptor;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Descriptor for the push command: it takes options from PushCommand.spec and exactly one value.
 */
public class FetchDaemonCommand extends AbstractCommandDescriptor {
  
  public FetchDaemonCommand(CommandLine descriptor) throws TranslatorException {
    super(descriptor);
  }
  
  @Override
  protected CommandOption createOperation(String name, boolean valued) {
    return findOption(name, valued, PushCommand.spec.getOptions());
  }

  @Override
  protected void validateArguments() throws TranslatorException {
    // Exactly one value is required, and getDirectory reads it as the first file.
    if (getValues().size() != 1) {
      throw TranslatorException.of("Invalid arguments for fetch daemon command %s.", getRawArguments());
    }
  }
  
  /**
   * The shared flag is the ASYNC option.
   */
  public boolean hasSharedFlag() {
    return hasOption(CommandOption.ASYNC);
  }
  
  public File getDirectory() {
    return (File) getFiles().get(0);
  }
}
