package com.miratra.svngitkit.core.commit;

import java.util.List;

import lombok.SneakyThrows;

import com.miratra.svngitkit.core.error.CancelledException;
import com.miratra.svngitkit.core.internal.change.pattern.PatternEntry;
import com.miratra.svngitkit.core.internal.change.pattern.PatternNode;

/**
 * Installed where a pattern change must not start another one; any call throws.
 */
final class RecursiveChangeRejecter implements PatternChangeListener {
	@Override
	@SneakyThrows
	public void onPatternChange(CommitId commitId, PatternEntry entry, PatternNode node1,
				    PatternNode node2, List moved, List copied) {
		throw new CancelledException("Recursive pattern changes are not allowed");
	}
}
