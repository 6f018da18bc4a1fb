package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractOptionParser;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ParsedCommandLine;
import org.tmatesoft.translator.util.TranslatorException;

public class CommandArgs extends AbstractOptionParser {

  public CommandArgs(@NotNull ParsedCommandLine commandLine) throws TranslatorException {
    super(commandLine);
  }

  @NotNull
  @Override
  protected CommandOption lookupOption(@NotNull String name, boolean short_) {
    // Only options declared in the fetch command spec are recognized.
    return findOption(name, short_, FetchTask.FETCH_COMMAND_SPEC.getOptions());
  }

  @Override
  protected void execute() throws TranslatorException {
    // Exactly one positional argument is required; getFile() relies on this check.
    if (getPositionalArgs().size() != 1) {
      throw TranslatorException.of("Invalid arguments for fetch daemon command %s.", getArguments());
    }
  }

  public boolean isAsync() {
    // ASYNC also drives isRawOutput, so the two never differ.
    return hasOption(CommandOption.ASYNC);
  }

  @NotNull
  public File getFile() {
    return getPositionalFiles().get(0);
  }

  // The names the 006 FetchTask uses.

  @NotNull
  public File getDirectory() {
    // The fetch target is the single positional argument, returned as given; nothing checks that
    // it is a directory.
    return getFile();
  }

  /**
   * With the option the daemon queues the fetch and returns at once, sending raw output lines.
   */
  public boolean isRawOutput() {
    // Same flag as isAsync: ASYNC selects both the queued fetch and raw output.
    return isAsync();
  }

}
