/*
 * Backs SyncListener.NONE; progress, per-revision and finish notifications are all ignored.
 */
package com.miratra.svngitkit.core.commit;

final class NullSyncListener implements SyncListener {
	@Override
	public void onProgress(long current, long total) {
	}

	@Override
	public void onRevision(long svnRevision, String repoUrl, boolean isTip, ChangeAction action, long commitCount) {
	}

	@Override
	public void onFinish() {
	}
}
