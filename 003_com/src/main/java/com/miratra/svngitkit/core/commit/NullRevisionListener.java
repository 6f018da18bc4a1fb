/*
 * Listener used as FetchListener.DEFAULT whose onRevision ignores its arguments, so onBranch,
 * which forwards to it, also does nothing.
 */
package com.miratra.svngitkit.core.commit;

final class NullRevisionListener implements FetchListener {

	@Override
	public void onRevision(
		NamePrefix task,
		RefSpec2 refname,
		CommitId commit,
		long revision,
		boolean createRoot,
		Branch branch,
		long peersCount,
		boolean isFinished,
		boolean isAdded
	) {
	}
}
