/*
 * Receives progress counts, per-revision reports carrying the URL, tip flag, action and commit
 * count, and a finish signal; NONE ignores all of them.
 */
package com.miratra.svngitkit.core.commit;

public interface SyncListener {
	SyncListener NONE = new NullSyncListener();

	void onProgress(long current, long total);

	void onRevision(long svnRevision, String repoUrl, boolean isTip, ChangeAction action, long commitCount);

	void onFinish();
}
