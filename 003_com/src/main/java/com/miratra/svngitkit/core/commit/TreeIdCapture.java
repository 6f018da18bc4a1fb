package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.exceptions.StopException;
import com.miratra.svngitkit.core.internal.diff.attributes.AttributeGroup;
import com.miratra.svngitkit.core.internal.diff.attributes.AttributeType;

import java.util.List;

/**
 * Records the commit of the first reported change and then aborts the walk through StopException,
 * which the caller catches.
 */
final class TreeIdCapture implements PatternChangeListener {
	final CommitId[] treeId;

	TreeIdCapture(CommitId[] treeId) {
		this.treeId = treeId;
	}

	@Override
	public void onPatternChange(CommitId commitId, AttributeType type, AttributeGroup left, AttributeGroup right, List leftEntries, List rightEntries) {
		this.treeId[0] = commitId;
		throw new StopException();
	}
}
