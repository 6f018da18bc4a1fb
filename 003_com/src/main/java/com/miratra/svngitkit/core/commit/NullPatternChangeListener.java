package com.miratra.svngitkit.core.commit;

import java.util.List;

import com.miratra.svngitkit.core.internal.change.pattern.PatternEntry;
import com.miratra.svngitkit.core.internal.change.pattern.PatternNode;

/**
 * Listener that ignores pattern changes.
 */
final class NullPatternChangeListener implements PatternChangeListener {
	@Override
	public void onPatternChange(CommitId commitId, PatternEntry entry,
				    PatternNode node1, PatternNode node2,
				    List moved, List copied) {
	}
}
