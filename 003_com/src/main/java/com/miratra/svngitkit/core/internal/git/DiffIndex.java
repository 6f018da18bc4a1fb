/*
 * Builds a git diff-index line that compares a ref target with the index (with --cached) or with
 * the working tree. The line ends with "--" so git never reads the target as a path.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.RefTarget;

import java.io.File;

public class DiffIndex extends NamedGitCommand {
  private RefTarget target;
  private boolean cached;
  private boolean quiet;
  private boolean ignoreSubmodules;

  /**
   * The target is fixed at construction and must be non-null, because addCommandOptions calls
   * getName on it unconditionally.
   */
  public DiffIndex(Git git, File workingDirectory, RefTarget target) {
    super(git, workingDirectory, "diff-index");
    this.target = target;
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    if (isCached()) {
      builder.add("--cached");
    }
    // --quiet reports differences only as exit code 1, which run() with failOnError true raises as
    // an exception.
    if (isQuiet()) {
      builder.add("--quiet");
    }
    if (isIgnoreSubmodules()) {
      builder.add("--ignore-submodules");
    }
    builder.add(getTarget().getName());
    builder.add("--");
    return builder;
  }

  public DiffIndex setCached(boolean cached) {
    this.cached = cached;
    return this;
  }

  public RefTarget getTarget() {
    return target;
  }

  private boolean isCached() {
    return cached;
  }

  private boolean isQuiet() {
    return quiet;
  }

  private boolean isIgnoreSubmodules() {
    return ignoreSubmodules;
  }

  public DiffIndex setQuiet(boolean quiet) {
    this.quiet = quiet;
    return this;
  }

  public DiffIndex setIgnoreSubmodules(boolean ignoreSubmodules) {
    this.ignoreSubmodules = ignoreSubmodules;
    return this;
  }
}
