/*
 * Callback that receives one merge-info entry: an anchor, a path and its two revision bounds.
 */
package com.miratra.svngitkit.core.commit;

public interface MergeInfoListener {
	void onMergeInfo(String anchor, long lowerRevision, String path, long upperRevision);
}
