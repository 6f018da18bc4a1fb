/*
 * Names an attic ref as refs/svn-attic/svn/<name>/<revision>, taking the name that the branch spec
 * gives the branch's SVN path.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.RefSpec2;

final class DefaultAtticRefNamer implements AtticRefNamer
{
    @Override
    public RefSpec2 nameAtticRef(BranchSpec branchSpec, Branch branch, long revisionLinkToBranchTip)
    {
        String refName = branchSpec.nameForPath(branch.getSvnPath());
        // An empty name falls back to git-svn; for example, such a path at revision 42 gives
        // refs/svn-attic/svn/git-svn/42.
        if (refName.length() == 0) {
            refName = "git-svn";
        }
        return RefSpec2.of(ATTIC_REF_PREFIX + "svn" + "/" + refName + "/" + revisionLinkToBranchTip);

    }
}
