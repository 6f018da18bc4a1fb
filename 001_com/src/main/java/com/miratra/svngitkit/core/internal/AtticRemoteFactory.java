/*
 * Builds the attic ref for a branch binding at a given revision under refs/remotes/attic, naming
 * it after the branch and the revision. The branch part comes from the branch info rendered
 * through the binding's SVN pattern. An empty branch part falls back to git-svn. For example,
 * branch part trunk at revision 42 gives refs/remotes/attic/trunk@42.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Ref2;

import org.jetbrains.annotations.NotNull;

final class AtticRemoteFactory implements AtticRefFactory {

	@Override
	public Ref2 atticRefName(BranchInfo branchInfo, BranchBinding binding, long revision) {
		return remoteRef(remoteName(branchInfo, binding), revision);
	}

	@NotNull
	private String remoteName(BranchInfo branchInfo, @NotNull BranchBinding binding) {
		return branchInfo.toRefName(binding.getSvnPattern());
	}

	@NotNull
	private Ref2 remoteRef(@NotNull String remoteName, long revision) {
		// An empty name would leave the ref as refs/remotes/attic/@<revision>, so git-svn takes
		// its place.
		if (remoteName.length() == 0)
			remoteName = "git-svn";
		return Ref2.fromName("refs/remotes/attic/" + remoteName + "@" + revision);
	}
}
