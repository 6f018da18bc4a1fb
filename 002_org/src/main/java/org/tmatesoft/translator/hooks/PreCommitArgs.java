/*
 * Parses pre-commit hook arguments. Options are looked up in PreCommitHook's descriptor, and at
 * least two positional arguments are required: the repository path, then the transaction name.
 */
package org.tmatesoft.translator.hooks;

import java.io.File;

import org.tmatesoft.translator.hook.HookSettings;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ParsedCommandLine;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public class PreCommitArgs extends HookSettings {

  public PreCommitArgs(final ParsedCommandLine descriptor) throws TranslatorException {
    super(descriptor);
  }

  @Override
  protected CommandOption lookupOption(final String changeLine, final boolean hasPrefix) {
    return findOption(changeLine, hasPrefix, PreCommitHook.descriptor.getOptions());
  }

  @Override
  protected void execute() throws FormattedMessageException {
    // Fewer than two positional arguments, e.g. only the repository path, fails with the whole
    // argument list in the message.
    if (getPositionalArgs().size() < 2) {
      throw FormattedMessageException.create("Invalid pre-commit hook arguments: %s.", getArguments());
    }
  }

  // accessors

  final File getRepositoryDir() {
    // Relies on the size check in execute; index 0 is the repository path.
    final String repositoryPath = (String) getPositionalArgs().get(0);
    return new File(repositoryPath);
  }

  final String getTxnName() {
    // Index 1 is the transaction name, passed through unchanged.
    return (String) getPositionalArgs().get(1);
  }

}
