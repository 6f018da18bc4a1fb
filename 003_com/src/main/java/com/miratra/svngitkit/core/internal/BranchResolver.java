package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.commit.RefUpdate;

/**
 * Turns a ref name into the RefUpdate to apply for it.
 */
public interface BranchResolver {
  RefUpdate resolveBranch(RefSpec2 refName);

  /**
   * resolveBranch under the name PushJob uses for it (twin 001 PushOperation.newPushContext).
   */
  default RefUpdate createRefPush(RefSpec2 refName) {
    return resolveBranch(refName);
  }

  /**
   * resolveBranch under the name the push planner uses (twin 001 PushPlanner: newPushContext).
   */
  default RefUpdate createRefUpdate(RefSpec2 refName) {
    return resolveBranch(refName);
  }
}
