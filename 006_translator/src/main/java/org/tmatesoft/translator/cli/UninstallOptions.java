/*
 * Parses the uninstall command line. Option names are looked up in
 * UninstallProcess.UNINSTALL_COMMAND, and configure requires exactly one positional argument.
 * getRepositoryPath turns that argument into a File, and isPurge reports whether the purge option
 * was given. getCommandName reads the name from the same command definition, so parser and command
 * agree.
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

public class UninstallOptions extends CommandParser implements ArgumentSource {

  /**
   * Registered on UNINSTALL_COMMAND and read back by isPurge.
   */
  static final CommandOption PURGE_OPTION = CommandOption.create("purge", null, false, true);

  public UninstallOptions(@NotNull CommandLine definition) throws TranslatorException {
    super(definition);
  }

  @Override
  @NotNull
  protected CommandOption lookupOption(@NotNull String name, boolean longOption) {
    return findOption(name, longOption, UninstallProcess.UNINSTALL_COMMAND.getOptions());
  }

  @Override
  protected void configure() throws UsageException {
    // An empty list and a list with two or more entries fail with different messages; the
    // assertion in getRepositoryPath relies on exactly one remaining.
    if (getArgumentList().isEmpty()) {
      throw UsageException.create("Subversion repository path is not specified.");
    }
    if (getArgumentList().size() != 1) {
      throw UsageException.create("Too many paths specified.");
    }
  }

  @Override
  @Nullable
  public String getCommandName() {
    return UninstallProcess.UNINSTALL_COMMAND.getName();
  }

  @Override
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

  /**
   * UninstallProcess.isEnabled reads this, and UninstallReporter uses it to choose between "hooks
   * have been removed" and "files and configuration options have been removed".
   */
  public boolean isPurge() {
    return hasOption(PURGE_OPTION);
  }
}
