/*
 * Declares a single lookup that turns a ref name into a RefUpdate.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.commit.RefUpdate;

public interface BranchResolver {
  RefUpdate resolveBranch(RefSpec2 refName);
}
