/*
 * Builds a git reset line with an optional --hard and the target name, followed by "--" so git
 * never reads the name as a path. The target must be non-null.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.RefTarget;

import java.io.File;

public class Reset extends NamedGitCommand {
  private final RefTarget target;
  private boolean hard;

  public Reset(Git git, File workingDirectory, RefTarget target) {
    super(git, workingDirectory, "reset");
    this.target = target;
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    if (hard) {
      builder.add("--hard");
    }
    builder.add(target.getName());
    builder.add("--");
    return builder;
  }

  public Reset setHard(boolean hard) {
    this.hard = hard;
    return this;
  }
}
