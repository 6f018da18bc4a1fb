/*
 * Builds a git pull line with no remote or branch arguments, so git uses the current branch's
 * configured upstream; --rebase is the only option.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class Pull extends NamedGitCommand {
  private boolean rebase;

  public Pull(Git git, File workingDirectory) {
    super(git, workingDirectory, "pull");
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    if (isRebase()) {
      builder.add("--rebase");
    }
    return builder;
  }

  public Pull setRebase(boolean rebase) {
    this.rebase = rebase;
    return this;
  }

  private boolean isRebase() {
    return rebase;
  }
}
