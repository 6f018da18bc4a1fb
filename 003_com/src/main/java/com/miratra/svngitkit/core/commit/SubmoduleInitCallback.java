/*
 * Adapts the CommitListener callback to SubmoduleFilter. Each entry that StatusLoader reports is
 * passed, along with the progress listener and repository location captured at construction, to
 * the owner's initSubmodule, with the reported layout as the submodule URL.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.CommitInfo;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RepositoryDetector;

class SubmoduleInitCallback implements CommitListener {

	final SyncListener progress;
	final RepositoryDetector repository;
	final SubmoduleFilter owner;

	SubmoduleInitCallback(final SubmoduleFilter owner, final SyncListener progress, final RepositoryDetector repository) {
		this.owner = owner;
		this.progress = progress;
		this.repository = repository;
	}

	@Override
	public void onCommit(final SubmoduleEntry statusEntry, final CommitInfo commitRecord, RefSpec submoduleUrl) {
		Log.check(statusEntry);

		owner.initSubmodule(statusEntry, commitRecord, progress, repository, submoduleUrl);
	}
}
