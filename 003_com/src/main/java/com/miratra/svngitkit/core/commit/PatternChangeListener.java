/*
 * Notified when a pattern section changes at a commit, with the old and new sections plus the
 * moved and copied lists. NULL_LISTENER ignores such changes, while RECURSION_GUARD aborts with
 * CancelledException.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.ignore.Section;

import com.miratra.svngitkit.core.internal.ignore.PatternKind;

import java.util.List;


public interface PatternChangeListener {
	PatternChangeListener NULL_LISTENER = new NullPatternChangeListener();
	PatternChangeListener RECURSION_GUARD = new RecursiveChangeRejecter();

	void onPatternChange(final CommitId commitId, final PatternKind entry,
	                     final Section node1, final Section node2,
	                     final List moved, final List copied);
}
