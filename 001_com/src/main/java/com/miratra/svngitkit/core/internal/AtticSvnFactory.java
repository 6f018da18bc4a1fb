/*
 * Builds attic refs as refs/svn-attic/svn/<branch>/<revision>, using git-svn when the branch name
 * is empty. For example, trunk at revision 42 gives refs/svn-attic/svn/trunk/42.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Ref2;

final class AtticSvnFactory implements AtticRefFactory {

	@Override
	public Ref2 atticRefName(BranchInfo branchInfo, BranchBinding binding, long revision) {
		String name = branchInfo.toRefName(binding.getSvnPattern());
		if (name.length() == 0)
			name = "git-svn";
		return Ref2.fromName(ATTIC_REF_PREFIX + "svn/" + name + "/" + revision);
	}
}
