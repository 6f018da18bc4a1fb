/*
 * Declares how to read, set, synchronize, clear and remove the upstream tracking of a local branch
 * ref, which pairs it with a remote prefix and an upstream ref or branch.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.NamePrefix;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.error.GitKitException2;

public interface BranchTracking {
  RefSpec2 getTrackedRef(RefSpec2 branch);

  NamePrefix getRemoteName(RefSpec2 branch);

  /**
   * Throws GitKitException2 when the branch fails validation.
   */
  void syncTracking(RefSpec2 branch) throws GitKitException2;

  void setTracking(RefSpec2 branch, NamePrefix remote, RefSpec2 branch2) throws GitKitException2;

  /**
   * Works like the overload above but takes the upstream as a Branch rather than a ref.
   */
  void setTracking(RefSpec2 branch, NamePrefix remote, Branch branch2) throws GitKitException2;

  void clearTracking(RefSpec2 branch);

  void removeTracking(RefSpec2 branch) throws GitKitException2;
}
