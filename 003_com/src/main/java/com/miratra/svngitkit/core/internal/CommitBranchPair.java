/*
 * Holds a repository configuration and a branch in final fields, so the two travel together as one
 * value.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;

public class CommitBranchPair {

  private final RepositoryConfig commit;
  private final Branch branch;

  public CommitBranchPair(final RepositoryConfig commit, final Branch branch) {
    this.commit = commit;
    this.branch = branch;
  }

  public RepositoryConfig getCommit() {
    return commit;
  }

  public Branch getBranch() {
    return branch;
  }
}
