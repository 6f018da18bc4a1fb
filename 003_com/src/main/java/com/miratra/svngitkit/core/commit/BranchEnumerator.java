/*
 * Walks every reference of the Git context and reports branches through the FetchListener held in
 * mode, but only after confirming that at least one remote exists. For each reference,
 * processReference applies the HEAD and other-reference include flags and walks its commit
 * history. When nothing was fetched it runs a consistency check. Otherwise it resolves the
 * matching remote config, applies the prefix filter and fires onBranch with the derived count and
 * flags. Progress goes to the SyncListener after each reference.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.RepositoryConfig;

import com.miratra.svngitkit.core.internal.CommitWalker;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;

import java.util.Collection;

import lombok.SneakyThrows;

public class BranchEnumerator extends AbstractSvnOperation {
	/**
	 * Only remotes whose prefix equals this value are reported; null turns the prefix check off.
	 */
	private NamePrefix remoteFilter = NamePrefix.SVN;
	/**
	 * Receives each onBranch report; beforePerform rejects it when null, which setMode and
	 * setListener both allow.
	 */
	private FetchListener mode = FetchListener.DEFAULT;
	/**
	 * HEAD is processed only when true, and this is off by default, so HEAD is normally skipped.
	 */
	private boolean includeMaster = false;
	/**
	 * Every reference other than HEAD is processed only when true, the default.
	 */
	private boolean includeOthers = true;

	public BranchEnumerator(final GitContext context) {
		super(context);
	}

	@Override
	protected void perform(SyncListener listener) {
		if (context.getRemotes().getNames().size() == 0) {
			Log.getLogger().warn("No svn remotes found in the repository " + context.getRepoLocation().getPath());
			return;
		}

		enumerateBranches(listener);
	}

	private void enumerateBranches(SyncListener listener) {
		final Collection<RefSpec2> refs = context.getReferences();
		int i = 0;
		for (final RefSpec2 ref : refs) {
			final CommitId commitId = context.getCommitId(ref);
			processReference(ref, commitId);
			// The index is reported before it is incremented, so with three refs the calls are 0,
			// 1 and 2 out of 3.
			listener.onProgress(i++, refs.size());
		}
	}

	@Override
	protected void beforePerform() {
		Log.requireNonNull(mode);
	}

	public void setIncludeMaster(boolean value) {
		this.includeMaster = value;
	}

	public void setIncludeOthers(boolean value) {
		this.includeOthers = value;
	}

	public void setRemoteFilter(NamePrefix remotePrefix) {
		this.remoteFilter = remotePrefix;
	}

	public void setMode(FetchListener mode) {
		this.mode = mode;
	}

	// The setters above under the names other callers use (SubmoduleReconfigure lists only HEAD).

	public void setLocalOnly(boolean value) {
		// Only decides whether HEAD is processed; other references are unaffected.
		setIncludeMaster(value);
	}

	public void setFetch(boolean value) {
		// Only decides whether non-HEAD references are processed; nothing is fetched here.
		setIncludeOthers(value);
	}

	public void setListener(FetchListener mode) {
		setMode(mode);
	}

	/**
	 * Lets any checked exception thrown here, such as from checkConsistency, propagate without a
	 * throws clause.
	 */
	@SneakyThrows
	private void processReference(final RefSpec2 ref, final CommitId commitId) {
		Log.getLogger().debug("Branches enumeration, processing reference " + ref);
		final boolean head = RefSpec2.HEAD.equals(ref);
		// && binds tighter than ||, so HEAD passes only with includeMaster and any other ref only
		// with includeOthers.
		if (head && !includeMaster || !head && !includeOthers) {
			return;
		}

		Log.getLogger().debug("Walking through history");
		final CommitWalker history = context.getHistory(commitId);
		int commitCount = history.getLocalCount();
		Log.getLogger().debug("Walking through history finished, local commits number is " + commitCount);

		if (history.hasNoFetchedCommits()) {
			Log.getLogger().debug("History has no fetched commit, checking for repository consistency");
			checkConsistency(ref, history.getRemote());
			Log.getLogger().debug("Consistency check finished, repository is consistent");
			if (RefSpec2.HEAD.equals(ref)) {
				// HEAD with nothing fetched is reported with no prefix, zero commits, local, no
				// branch, revision -1 and no target.
				mode.onBranch(null, ref, context.getCommitId(RefSpec2.HEAD), 0, true, null, -1, context.isTracking(ref), false);
			}
		} else {
			Log.getLogger().debug("History has no fetched commits");
			final RepositoryConfig remote = history.getRemote();
			if (remote == null) {
				throw new GitKitException2("No remote matches " + history.getUrl() + " (commit " + commitId + " of " + ref + "), check configuration of repository at " + context.getRepoLocation().getPath());
			}
			Log.getLogger().debug("Corresponding remote config found");

			final NamePrefix prefix = remote.getPrefix();
			if ((remoteFilter == null || prefix.equals(remoteFilter))) {
				final BranchSpec branchSpec = remote.getBranchSpec();

				Log.getLogger().debug("Checking if branch is local");
				// A ref that the remote's branch spec does not map is treated as local.
				final boolean isLocal = branchSpec.getMappedRef(ref) == null;
				Log.getLogger().debug("Branch is " + (isLocal ? "local" : "remote"));

				final Branch branch = history.getBranch();
				if (branch == null) {
					// Without a resolved branch, the local commit count is reported as zero.
					commitCount = 0;
				}

				Log.getLogger().debug("Checking is the branch is configured to track another branch");
				final boolean tracking = context.isTracking(ref);
				Log.getLogger().debug("Branch is" + (tracking ? "" : " not") + " configured to track another branch");
				// The final argument is true when the branch spec has a target.
				mode.onBranch(
					prefix,
					ref,
					commitId,
					commitCount,
					isLocal,
					branch,
					history.getRevision(),
					tracking,
					branchSpec.getTarget() != null);
			}
		}
		Log.getLogger().debug("Finished processing of branch " + ref);
	}

	/**
	 * Throws when some remote's branch spec maps this ref even though nothing was fetched for it;
	 * if no remote maps it, the check passes silently.
	 */
	private void checkConsistency(final RefSpec2 ref, final RepositoryConfig remote) throws GitKitException2 {
		if (remote != null) {
			// ok, something fetched before
			return;
		}

		for (final RepositoryConfig otherRemote : context.getRemotes().getConfigs()) {
			if (otherRemote.getBranchSpec().getMappedRef(ref) != null) {
				// in some other svn remote this branch was fetched
				throw new GitKitException2(new StringBuilder()
					.append("Repository at ").append(context.getRepoLocation().getPath()).append(" is inconsistent (remote reference \"")
					.append(ref).append("\" corresponds to SVN remote \"").append(otherRemote.getPrefix()).append("\", ")
					.append("but has no fetched SVN commit). \n\n")
					.append("Please re-clone the repository from scratch").toString());
			}
		}
	}
}
