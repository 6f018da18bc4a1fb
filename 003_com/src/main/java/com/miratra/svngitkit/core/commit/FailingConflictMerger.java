/*
 * Merger that never resolves anything: every merge call throws SyncException, so callers relying
 * on DEFAULT must handle that failure.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.GitContext;

import java.util.List;

final class FailingConflictMerger implements ConflictMerger {
	@Override
	public void merge(GitContext context, List refValues) throws SyncException {
		throw new SyncException("Default merger: always fails");
	}
}
