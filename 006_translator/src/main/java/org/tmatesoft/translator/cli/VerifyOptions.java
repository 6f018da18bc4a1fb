package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.List;

import com.miratra.svngitkit.core.internal.Checks;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.CommandDefinition;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.util.ErrorFactory;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Parses verify arguments: exactly one path, which may be a Subversion or a Git repository.
 */
public class VerifyOptions extends CommandParser implements ArgumentSource {

  public VerifyOptions(@NotNull CommandDefinition definition) throws TranslatorException {
    super(definition);
  }

  @Override
  @NotNull
  protected CommandOption lookupOption(@NotNull String name, boolean longOption) {
    return findOption(name, longOption, VerifyProcess.VERIFY_COMMAND.getOptions());
  }

  @Override
  protected void configure() throws ErrorFactory {
    if (getArgumentList().isEmpty()) {
      // The message names both kinds because either path is accepted.
      throw ErrorFactory.create("Subversion or Git repository path is not specified.");
    }
    if (getArgumentList().size() != 1) {
      throw ErrorFactory.create("More than one path specified.");
    }
  }

  @Override
  @Nullable
  public File getFile() {
    // With help requested the path may be absent, so null is returned.
    if (hasHelp()) {
      return null;
    }
    final List<String> parameters = getArgumentList();
    // configure() rejects any other count, so this holds once configuration has run.
    Checks.assertTrue(parameters.size() == 1);
    final String path = parameters.get(0);
    File file = new File(path);
    return file;
  }

}
