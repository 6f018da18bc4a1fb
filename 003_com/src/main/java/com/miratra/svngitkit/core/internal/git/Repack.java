package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * Runs git repack.
 */
public class Repack extends NamedGitCommand {
  /**
   * Builds "git repack [-a] [-d]".
   */
  private boolean deleteOld;

  private boolean all;

  public Repack(Git git, File workingDirectory) {
    super(git, workingDirectory, "repack");
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    if (all) {
      builder.add("-a");
    }
    if (deleteOld) {
      builder.add("-d");
    }
    return builder;
  }

  /**
   * @param deleteOld whether to pass -d.
   * @return this.
   */
  public Repack setDeleteOld(boolean deleteOld) {
    this.deleteOld = deleteOld;
    return this;
  }

  /**
   * @param all whether to pass -a.
   * @return this.
   */
  public Repack setAll(boolean all) {
    this.all = all;
    return this;
  }
}
