/*
 * Declares how a ref under refs/svn-attic/ is named from a branch spec, a branch and a revision,
 * and exposes two shared namers, DefaultAtticRefNamer and AtticBranchFactory.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.RefSpec2;

public interface AtticRefNamer
{
    public static final String ATTIC_NAME = "svn-attic";
    public static final String ATTIC_REF_PREFIX = "refs/" + ATTIC_NAME + "/";

    public static final AtticRefNamer DEFAULT_NAMER = new DefaultAtticRefNamer();
    public static final AtticRefNamer ALTERNATE_NAMER = new AtticBranchFactory();

    RefSpec2 nameAtticRef(BranchSpec branchSpec, Branch branch, long revisionLinkToBranchTip);
}
