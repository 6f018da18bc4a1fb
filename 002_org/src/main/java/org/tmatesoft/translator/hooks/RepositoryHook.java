/*
 * Parses the arguments shared by the standard-input hooks. It accepts no options, requires at
 * least one positional argument (the git repository path) and discovers that repository's git
 * layout once, caching it.
 */
package org.tmatesoft.translator.hooks;

import java.io.File;
import java.util.Collections;

import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.repository.GitRepoLayout;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryHook extends AbstractCommand {

  private GitRepoLayout repository = null;

  public RepositoryHook(final CommandLineInput descriptor) throws TranslatorException {
    super(descriptor);
  }

  @Override
  protected CommandOption findOption(final String changeLine, final boolean hasPrefix) {
    // Searches an empty option list, so no option is recognized.
    return findOptionIn(changeLine, hasPrefix, Collections.emptyList());
  }

  @Override
  protected void initialize() throws TranslatorException {
    // An empty positional list fails with the command name and full command line in the message.
    if (getPositionalArgs().size() < 1) {
      throw TranslatorException.of("Invalid %s hook arguments: %s.", commandName(), getCommandLine());
    }
  }

  // helpers

  protected GitRepoLayout getRepository() {
    // Discovery runs once; later calls return the cached layout.
    if (this.repository == null) {
      this.repository = GitRepoLayout.discover(this.getGitRepositoryDir());
    }

    return this.repository;
  }

  protected File getGitRepositoryDir() {
    // Builds a new File from the first positional argument on every call.
    return new File((String) getPositionalArgs().get(0));
  }

}
