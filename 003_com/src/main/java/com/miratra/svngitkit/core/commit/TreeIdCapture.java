/*
 * Stores the commit id from its first pattern-change callback into the shared one-element array,
 * then throws CancelledException to stop the walk reporting the changes.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.CancelledException;

import com.miratra.svngitkit.core.internal.ignore.Section;

import com.miratra.svngitkit.core.internal.ignore.PatternKind;


import java.util.List;

final class TreeIdCapture implements PatternChangeListener {
	final CommitId[] treeId;

	TreeIdCapture(CommitId[] treeId) {
		this.treeId = treeId;
	}

	@Override
	public void onPatternChange(CommitId commitId, PatternKind type, Section left, Section right, List leftEntries, List rightEntries) {
		this.treeId[0] = commitId;
		throw new CancelledException();
	}
}
