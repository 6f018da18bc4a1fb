/*
 * Builds a git rebase line from optional settings written in a fixed order: --preserve-merges,
 * --onto with its target, --abort, --root, then the upstream and branch names as positional
 * arguments. Any option left unset is omitted.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.RefTarget;

import java.io.File;

public class Rebase extends NamedGitCommand {
  private RefTarget upstream;
  private RefTarget onto;
  private boolean preserveMerges;
  private boolean abort;
  private boolean root;
  private RefTarget branch;

  public Rebase(Git git, File workingDirectory) {
    super(git, workingDirectory, "rebase");
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    if (preserveMerges) {
      builder.add("--preserve-merges");
    }
    if (onto != null) {
      builder.add("--onto");
      builder.add(onto.getName());
    }
    if (abort) {
      builder.add("--abort");
    }
    if (isRoot()) {
      builder.add("--root");
    }
    // Upstream must come before branch because git rebase reads its positional arguments as
    // upstream, then branch. If only a branch is set, git takes it as the upstream.
    if (upstream != null) {
      builder.add(upstream.getName());
    }
    if (getBranch() != null) {
      builder.add(getBranch().getName());
    }
    return builder;
  }

  public boolean isRoot() {
    return root;
  }

  public Rebase setRoot(boolean root) {
    this.root = root;
    return this;
  }

  public Rebase setUpstream(RefTarget upstream) {
    this.upstream = upstream;
    return this;
  }

  public Rebase setOnto(RefTarget onto) {
    this.onto = onto;
    return this;
  }

  public Rebase setPreserveMerges(boolean preserveMerges) {
    this.preserveMerges = preserveMerges;
    return this;
  }

  public Rebase setAbort(boolean abort) {
    this.abort = abort;
    return this;
  }

  public Rebase setBranch(RefTarget branch) {
    this.branch = branch;
    return this;
  }

  public RefTarget getBranch() {
    return branch;
  }
}
