/*
 * Builds a quiet git commit line with the options in a fixed order: -a, then --message with the
 * text as a separate argument, then --allow-empty.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class Commit extends NamedGitCommand {
  private String message;
  private boolean allowEmpty;
  private boolean all;

  public Commit(Git git, File workingDirectory) {
    super(git, workingDirectory, "commit");
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    builder.add("-q");
    if (isAll()) {
      builder.add("-a");
    }
    if (getMessage() != null) {
      builder.add("--message");
      builder.add(getMessage());
    }
    if (allowEmpty) {
      builder.add("--allow-empty");
    }
    return builder;
  }

  public String getMessage() {
    return message;
  }

  public boolean isAllowEmpty() {
    return allowEmpty;
  }

  public Commit setMessage(String message) {
    this.message = message;
    return this;
  }

  /**
   * Returns GitCommand rather than Commit, so calls chained after this one can use only GitCommand
   * methods such as run.
   */
  public GitCommand setAllowEmpty(boolean allowEmpty) {
    this.allowEmpty = allowEmpty;
    return this;
  }

  public Commit setAll(boolean all) {
    this.all = all;
    return this;
  }

  public boolean isAll() {
    return all;
  }
}
