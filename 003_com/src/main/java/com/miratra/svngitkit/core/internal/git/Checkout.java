/*
 * Builds a quiet git checkout line from an optional --force flag and either a ref target or a
 * branch name, both set through chained setters.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.RefTarget;

import java.io.File;

public class Checkout extends NamedGitCommand {

  private RefTarget target;
  private boolean force;
  private String branch;

  public Checkout(Git git, File workingDirectory) {
    super(git, workingDirectory, "checkout");
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    builder.add("-q");
    if (isForce()) {
      builder.add("--force");
    }
    // The target takes precedence: when both target and branch are set, only the target's name is
    // passed and the branch is ignored.
    if (getTarget() != null) {
      builder.add(target.getName());
    } else if (getBranch() != null) {
      builder.add(branch);
    }
    return builder;
  }

  public boolean isForce() {
    return force;
  }

  public Checkout setForce(boolean force) {
    this.force = force;
    return this;
  }

  public Checkout setBranch(String branch) {
    this.branch = branch;
    return this;
  }

  public Checkout setTarget(RefTarget target) {
    this.target = target;
    return this;
  }

  public RefTarget getTarget() {
    return target;
  }

  public String getBranch() {
    return branch;
  }
}
