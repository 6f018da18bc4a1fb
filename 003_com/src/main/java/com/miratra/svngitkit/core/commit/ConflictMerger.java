/*
 * Strategy for resolving diverged reference values in a Git context; DEFAULT always throws
 * SyncException.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.GitContext;

import java.util.List;

public interface ConflictMerger {
	ConflictMerger DEFAULT = new FailingConflictMerger();

	void merge(final GitContext context, final List refValues) throws SyncException;
}
