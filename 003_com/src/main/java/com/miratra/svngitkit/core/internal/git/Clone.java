/*
 * Builds a git clone line with the source followed by the working directory's absolute path, so
 * the clone lands in the directory this command was created for.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class Clone extends NamedGitCommand {
  private String source;

  public Clone(Git git, File workingDirectory) {
    super(git, workingDirectory, "clone");
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    builder.add(getSource());
    builder.add(getWorkingDirectory().getAbsolutePath());
    return builder;
  }

  public Clone setSource(String source) {
    this.source = source;
    return this;
  }

  private String getSource() {
    return source;
  }
}
