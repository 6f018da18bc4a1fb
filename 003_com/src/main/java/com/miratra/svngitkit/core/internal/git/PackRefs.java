/*
 * Builds a git pack-refs line that adds --all only when requested; the constructor sets all to
 * false explicitly, which matches the field default.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class PackRefs extends NamedGitCommand {
  private boolean all;

  public PackRefs(Git git, File workingDirectory) {
    super(git, workingDirectory, "pack-refs");
    setAll(false);
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    CommandLine options = super.addCommandOptions(builder);
    if (isAll())
      options.add("--all");
    return options;
  }

  public PackRefs setAll(boolean all) {
    this.all = all;
    return this;
  }

  private boolean isAll() {
    return all;
  }
}
