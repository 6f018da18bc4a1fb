/*
 * Passes the name of the target given at construction as the only argument. The target must be
 * non-null, because its name is read unconditionally.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.RefTarget;

import java.io.File;

/**
 * Runs git read-tree for the given target.
 */
public class GsGitReadTree extends NamedGitCommand {
  private RefTarget target;

  public GsGitReadTree(Git git, File workingDirectory, RefTarget target) {
    super(git, workingDirectory, "read-tree");
    this.target = target;
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    return super.addCommandOptions(builder).add(getTarget().getName());
  }

  public RefTarget getTarget() {
    return target;
  }
}
