/*
 * Backs PatternChangeListener.NULL_LISTENER: each pattern change, with its moved and copied lists,
 * is accepted and ignored, whereas RECURSION_GUARD throws.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.ignore.Section;

import com.miratra.svngitkit.core.internal.ignore.PatternKind;

import java.util.List;


final class NullPatternChangeListener implements PatternChangeListener {
	@Override
	public void onPatternChange(CommitId commitId, PatternKind entry,
				    Section node1, Section node2,
				    List moved, List copied) {
	}
}
