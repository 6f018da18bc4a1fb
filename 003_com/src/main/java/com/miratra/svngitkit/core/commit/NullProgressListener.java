/*
 * Backs ProgressListener.NONE; every progress report is discarded.
 */
package com.miratra.svngitkit.core.commit;

final class NullProgressListener implements ProgressListener {
	@Override
	public void onProgress(long step, long current, long total) {
	}
}
