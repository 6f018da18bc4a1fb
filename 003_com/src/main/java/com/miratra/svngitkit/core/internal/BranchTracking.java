package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.NamePrefix;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.exceptions.CoreException;

/**
 * Manages the upstream and remote settings of local branches.
 */
public interface BranchTracking {
  RefSpec2 getUpstream(RefSpec2 branch);

  NamePrefix getRemote(RefSpec2 branch);

  /**
   * Throws CoreException when the branch fails validation.
   */
  void validate(RefSpec2 branch) throws CoreException;

  void setUpstream(RefSpec2 branch, NamePrefix remote, RefSpec2 branch2) throws CoreException;

  void setUpstream(RefSpec2 branch, NamePrefix remote, Branch branch2) throws CoreException;

  void removeUpstream(RefSpec2 branch);

  void removeBranch(RefSpec2 branch) throws CoreException;
}
