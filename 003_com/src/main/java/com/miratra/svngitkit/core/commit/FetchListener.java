/*
 * Callback told about each fetched revision with its task, ref, commit, revision number and branch
 * state; DEFAULT ignores every call.
 */
package com.miratra.svngitkit.core.commit;

public interface FetchListener {

	FetchListener DEFAULT = new NullRevisionListener();

	void onRevision(
		NamePrefix task,
		RefSpec2 refname,
		CommitId commit,
		long revision,
		boolean createRoot,
		Branch branch,
		long peersCount,
		boolean isFinished,
		boolean isAdded
	);

	/**
	 * Forwards every argument unchanged to onRevision, so an implementation that overrides only
	 * onRevision also receives branch events.
	 */
	default void onBranch(NamePrefix task, RefSpec2 refname, CommitId commit, long revision, boolean createRoot, Branch branch, long peersCount, boolean isFinished, boolean isAdded) {
		onRevision(task, refname, commit, revision, createRoot, branch, peersCount, isFinished, isAdded);
	}
}
