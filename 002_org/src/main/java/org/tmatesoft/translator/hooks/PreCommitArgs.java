package org.tmatesoft.translator.hooks;

import java.io.File;

import org.tmatesoft.translator.process.CommandArguments;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Svn pre-commit arguments: the repository path, then the transaction name.
 */
public class PreCommitArgs extends CommandArguments {

  public PreCommitArgs(final CommandLine descriptor) throws TranslatorException {
    super(descriptor);
  }

  @Override
  protected CommandOption createProcess(final String changeLine, final boolean hasPrefix) {
    return createOption(changeLine, hasPrefix, PreCommitHook.descriptor.getOptions());
  }

  @Override
  protected void validateArguments() throws FormattedMessageException {
    // Both parameters are required, because the accessors read index 0 and index 1.
    if (getParameters().size() < 2) {
      throw FormattedMessageException.create("Invalid pre-commit hook arguments: %s.", getRawArguments());
    }
  }

  // accessors

  final File getRepositoryDir() {
    final String repositoryPath = (String) getParameters().get(0);
    return new File(repositoryPath);
  }

  final String getTxnName() {
    return (String) getParameters().get(1);
  }

}
