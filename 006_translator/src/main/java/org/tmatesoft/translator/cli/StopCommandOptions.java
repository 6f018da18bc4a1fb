/*
 * Parses the stop command line. Option names resolve against ShutdownCommand's descriptor. Exactly
 * one positional argument is required and becomes the repository path. The force flag is read
 * through isForce.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.List;

import com.miratra.svngitkit.core.internal.Log;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.CommandLine;

public class StopCommandOptions extends CommandParser implements ArgumentSource {

  static final CommandOption FORCE_OPTION = CommandOption.create("force", null, false);

  public StopCommandOptions(@NotNull CommandLine definition) throws TranslatorException {
    super(definition);
  }

  @Override
  @NotNull
  protected CommandOption lookupOption(@NotNull String name, boolean longOption) {
    // Only the options in ShutdownCommand.descriptor are recognized, so any option this parser
    // should accept must be declared there.
    return findOption(name, longOption, ShutdownCommand.descriptor.getOptions());
  }

  @Override
  protected void configure() throws UsageException {
    // No argument and too many arguments get different messages; once configure passes, the
    // argument list holds exactly one entry.
    if (getArgumentList().isEmpty()) {
      throw UsageException.create("Subversion repository path is not specified.");
    }
    if (getArgumentList().size() != 1) {
      throw UsageException.create("More than one path specified.");
    }
  }

  @Override
  public File getRepositoryPath() {
    // With help requested, the method returns null before the single-argument assertion, so
    // callers must handle a null path.
    if (hasHelp()) {
      return null;
    }
    final List<String> parameters = getArgumentList();
    Log.assertTrue(parameters.size() == 1);
    final String path = parameters.get(0);
    return new File(path);
  }

  public boolean isForce() {
    // FORCE_OPTION is the option checked here.
    return hasOption(FORCE_OPTION);
  }

}
