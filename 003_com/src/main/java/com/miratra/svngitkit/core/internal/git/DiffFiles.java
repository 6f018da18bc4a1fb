/*
 * Builds a git diff-files line that compares the working tree with the index, optionally with
 * --quiet and --ignore-submodules; both flags default to false.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class DiffFiles extends NamedGitCommand {
  private boolean quiet;
  private boolean ignoreSubmodules;

  public DiffFiles(Git git, File workingDirectory) {
    super(git, workingDirectory, "diff-files");
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    // With --quiet the result is carried by the exit code alone, which is 1 when files differ, so
    // run(true) turns a dirty tree into a GitCommandException.
    if (isQuiet()) {
      builder.add("--quiet");
    }
    if (isIgnoreSubmodules()) {
      builder.add("--ignore-submodules");
    }
    return builder;
  }

  public DiffFiles setQuiet(boolean quiet) {
    this.quiet = quiet;
    return this;
  }

  public DiffFiles setIgnoreSubmodules(boolean ignoreSubmodules) {
    this.ignoreSubmodules = ignoreSubmodules;
    return this;
  }

  private boolean isQuiet() {
    return quiet;
  }

  private boolean isIgnoreSubmodules() {
    return ignoreSubmodules;
  }
}
