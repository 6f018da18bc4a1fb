package com.miratra.svngitkit.core.commit;

import java.util.List;

import com.miratra.svngitkit.core.internal.change.pattern.PatternEntry;
import com.miratra.svngitkit.core.internal.change.pattern.PatternNode;

/**
 * Told when a pattern entry changes; RECURSION_GUARD throws on any such change.
 */
public interface PatternChangeListener {
	PatternChangeListener NULL_LISTENER = new NullPatternChangeListener();
	PatternChangeListener RECURSION_GUARD = new RecursiveChangeRejecter();

	void onPatternChange(final CommitId commitId, final PatternEntry entry,
	                     final PatternNode node1, final PatternNode node2,
	                     final List moved, final List copied);
}
