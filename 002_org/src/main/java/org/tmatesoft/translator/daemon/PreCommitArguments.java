/*
 * Holds the two positional arguments of the pre-commit hook: a script file that PreCommitHook uses
 * to locate the repository, and a transaction name that it passes on to the hook run.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.process.CommandArguments;
import org.tmatesoft.translator.process.ParsedCommandLine;
import org.tmatesoft.translator.util.TranslatorException;

public class PreCommitArguments implements CommandArguments {
  private final File scriptFile;
  private final String transaction;

  public PreCommitArguments(ParsedCommandLine input) throws TranslatorException {
    List<String> values = input.getArguments();
    // Exactly two values are required; any other count fails construction, and the message lists
    // the values received.
    if (values.size() != 2) {
      throw TranslatorException.of("Invalid arguments for pre-commit hook %s.", values);
    }

    this.scriptFile = new File(values.get(0));
    this.transaction = values.get(1);
  }

  @Override
  public String getCommandName() {
    return PreCommitHook.PRE_COMMIT_KIND.getName();
  }

  final File getScriptFile() {
    return scriptFile;
  }

  final String getTransaction() {
    return transaction;
  }
}
