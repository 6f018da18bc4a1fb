/*
 * Builds a git add line whose only argument after the subcommand is the stored path. A null path
 * adds nothing, because CommandLine drops null arguments.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class Add extends NamedGitCommand {
  private String path;

  public Add(Git git, File workingDirectory) {
    super(git, workingDirectory, "add");
  }

  public Add setPath(String path) {
    this.path = path;
    return this;
  }

  public String getPath() {
    return path;
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    CommandLine options = super.addCommandOptions(builder);
    return options.add(getPath());
  }
}
