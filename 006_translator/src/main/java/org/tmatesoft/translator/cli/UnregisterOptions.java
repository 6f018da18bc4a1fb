/*
 * Parses the unregister command line. Exactly one positional argument is required, and
 * getRepositoryPath returns it as a File. The ProductTexts key option is also required, and
 * getRepositoryFile returns its value as a File. configure rejects a missing or extra path and
 * reports the key option when it is absent. Option names resolve against
 * UnregisterProcess.UNREGISTER_COMMAND.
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

public class UnregisterOptions extends CommandParser implements ArgumentSource {

  public UnregisterOptions(@NotNull CommandLine definition) throws TranslatorException {
    super(definition);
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
    File file = new File(path);
    return file;
  }

  @Nullable
  final File getRepositoryFile() {
    String key = getValue(ProductTexts.keyOption);
    if (key == null) {
      return null;
    }
    return new File(key);
  }

  @Override
  @NotNull
  protected CommandOption lookupOption(@NotNull String name, boolean longOption) {
    return findOption(name, longOption, UnregisterProcess.UNREGISTER_COMMAND.getOptions());
  }

  @Override
  protected void configure() throws UsageException {
    if (getArgumentList().isEmpty()) {
      throw UsageException.create("Subversion repository path is not specified.");
    }
    if (getArgumentList().size() != 1) {
      throw UsageException.create("More than one path specified.");
    }

    // A missing key option goes through reportMissingOption instead of a UsageException thrown
    // here, unlike the two path checks above.
    if (getRepositoryFile() == null) {
      reportMissingOption(ProductTexts.keyOption);
    }
  }

}
