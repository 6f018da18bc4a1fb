/*
 * Listener behind PatternChangeListener.RECURSION_GUARD that fails on any pattern change by
 * throwing CancelledException. @SneakyThrows lets that exception escape even though
 * onPatternChange declares none.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.ignore.Section;

import com.miratra.svngitkit.core.internal.ignore.PatternKind;

import java.util.List;

import lombok.SneakyThrows;

import com.miratra.svngitkit.core.error.CancelledException;

final class RecursiveChangeRejecter implements PatternChangeListener {
	@Override
	@SneakyThrows
	public void onPatternChange(CommitId commitId, PatternKind entry, Section node1,
				    Section node2, List moved, List copied) {
		throw new CancelledException("Recursive pattern changes are not allowed");
	}
}
