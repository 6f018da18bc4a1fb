/*
 * Reads and writes the tracking configuration of local branches. Lookups go straight to the
 * repository's ref-store config. Changes first check that the ref is a local branch. syncTracking
 * derives the tracked remote and binding from the branch's own fetched history and then uses the
 * same Branch-based setTracking as the explicit overloads, so every write ends in a single config
 * call.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.NamePrefix;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.error.GitKitException2;

public class BranchTracker implements BranchTracking {
	private final GitContext repository;

	public BranchTracker(GitContext repository) {
		this.repository = repository;
	}

	// BranchTracking
	@Override
	public RefSpec2 getTrackedRef(RefSpec2 branchName) {
		// Refs that are not branches have no tracking entry, so both lookups answer null without
		// consulting the config.
		if (!branchName.isBranch()) {
			return null;
		}

		return getConfig().findTrackedRef(branchName);
	}

	@Override
	public NamePrefix getRemoteName(RefSpec2 branchName) {
		if (!branchName.isBranch()) {
			return null;
		}

		return getConfig().findRemoteName(branchName);
	}

	@Override
	public void syncTracking(RefSpec2 branchName) throws GitKitException2 {
		checkLocal(branchName, null);

		final CommitWalker branch = repository.createRefView(branchName);
		// Counting runs before the checks below, which read from the same view.
		branch.countCommits();
		if (branch.hasNoCommit()) {
			throw new GitKitException2("Local branch " + branchName + " has no fetched commits in the history");
		}

		final Branch origin = branch.getBranch();
		final RepositoryConfig remoteRef = branch.getRemoteRef();
		// Both the matched binding and its remote are needed to build an entry; if either is
		// missing the call fails and no config is written.
		if (origin != null && remoteRef != null) {
			setTracking(branchName, remoteRef.getRemoteName(), origin);
		} else {
			throw new GitKitException2("Bad configuration or latest fetched commit signature");
		}
	}

	@Override
	public void setTracking(RefSpec2 branchName, NamePrefix remoteName, RefSpec2 remoteRef) throws GitKitException2 {
		final RepositoryConfig remote = repository.getRemotes().remoteNamed(remoteName);
		// The remote ref must match a binding of the named remote, otherwise GitKitException2.
		final Branch branch = remote.getBindings().findBinding(remoteRef);
		if (branch == null) {
			throw new GitKitException2("Ref " + remoteRef + " doesn't match any binding for remote " + remoteName);
		}
		setTracking(branchName, remoteName, branch);
	}

	@Override
	public void clearTracking(RefSpec2 branchName) {
		// Unlike removeTracking, no local-branch check is made before clearing.
		getConfig().clearTracking(branchName);
	}

	@Override
	public void removeTracking(RefSpec2 branchName) throws GitKitException2 {
		checkLocal(branchName, null);
		getConfig().removeTracking(branchName);
	}

	@Override
	public void setTracking(RefSpec2 branchName, NamePrefix remoteName, Branch branch) throws GitKitException2 {
		checkLocal(branchName, branch);

		// The stored target is the binding's target ref, not the remote ref a caller passed to the
		// other overload.
		getConfig().setTracking(branchName, remoteName, branch.getTargetRef());
	}

	// Implementation
	private void checkLocal(RefSpec2 branchName, Branch branch) throws GitKitException2 {
		if (!branchName.isBranch()) {
			// The branch argument only selects the more specific message; callers with no target
			// pass null.
			if (branch != null) {
				throw new GitKitException2("Branch " + branchName + " cannot be set to track " + branch.getTargetRef() + " because it is not local");
			} else {
				throw new GitKitException2("Branch " + branchName + " tracking configuration cannot be changed" + " because it is not local");
			}
		}
	}

	private GitConfigFile getConfig() {
		return repository.getRefStore();
	}
}
