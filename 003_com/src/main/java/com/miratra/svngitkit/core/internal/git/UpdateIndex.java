/*
 * Builds a git update-index line that passes --refresh only when requested; with the flag unset,
 * the line is just the subcommand.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class UpdateIndex extends NamedGitCommand {
  private boolean refresh;

  public UpdateIndex(Git git, File workingDirectory) {
    super(git, workingDirectory, "update-index");
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    if (refresh) {
      builder.add("--refresh");
    }
    return builder;
  }

  public UpdateIndex setRefresh(boolean refresh) {
    this.refresh = refresh;
    return this;
  }
}
