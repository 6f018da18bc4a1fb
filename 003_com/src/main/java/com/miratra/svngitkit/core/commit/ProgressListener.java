/*
 * Three-value progress callback; NONE discards every report.
 */
package com.miratra.svngitkit.core.commit;

public interface ProgressListener {
	ProgressListener NONE = new NullProgressListener();

	void onProgress(final long current, final long total, final long remaining);
}
