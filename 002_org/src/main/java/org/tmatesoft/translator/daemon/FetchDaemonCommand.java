package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.process.AbstractCommandDescriptor;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.TranslationException;

/**
 * Descriptor for the push command: it takes options from PushCommand.spec and exactly one value.
 */
public class FetchDaemonCommand extends AbstractCommandDescriptor {
  
  public FetchDaemonCommand(CommandLine descriptor) throws TranslationException {
    super(descriptor);
  }
  
  @Override
  protected CommandOption createOperation(String name, boolean valued) {
    return findOption(name, valued, PushCommand.spec.getOptions());
  }

  @Override
  protected void validateArguments() throws TranslationException {
    // Exactly one value is required, and getDirectory reads it as the first file.
    if (getValues().size() != 1) {
      throw TranslationException.of("Invalid arguments for fetch daemon command %s.", getRawArguments());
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
