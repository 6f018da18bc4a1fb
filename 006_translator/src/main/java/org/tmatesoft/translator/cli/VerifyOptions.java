/*
 * Parses the verify command line. Options resolve against VerifyProcess.VERIFY_COMMAND, which
 * declares none of its own. configure requires exactly one positional argument naming a Subversion
 * or Git repository. getRepositoryPath returns it as a File, or null when help was requested.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.List;

import com.miratra.svngitkit.core.internal.Log;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.CommandLine;

public class VerifyOptions extends CommandParser implements ArgumentSource {

  public VerifyOptions(@NotNull CommandLine definition) throws TranslatorException {
    super(definition);
  }

  @Override
  @NotNull
  protected CommandOption lookupOption(@NotNull String name, boolean longOption) {
    return findOption(name, longOption, VerifyProcess.VERIFY_COMMAND.getOptions());
  }

  @Override
  protected void configure() throws UsageException {
    // An empty list and a list with two or more entries fail with different messages; the
    // assertion in getRepositoryPath relies on exactly one remaining.
    if (getArgumentList().isEmpty()) {
      throw UsageException.create("Subversion or Git repository path is not specified.");
    }
    if (getArgumentList().size() != 1) {
      throw UsageException.create("More than one path specified.");
    }
  }

  @Override
  @Nullable
  public File getRepositoryPath() {
    // Returns null when help was requested, before the assertion on the argument count.
    if (hasHelp()) {
      return null;
    }
    final List<String> parameters = getArgumentList();
    Log.assertTrue(parameters.size() == 1);
    final String path = parameters.get(0);
    return new File(path);
  }

}
