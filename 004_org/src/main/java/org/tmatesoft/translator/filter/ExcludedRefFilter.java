package org.tmatesoft.translator.filter;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.branch.TailNode;

public class ExcludedRefFilter implements RefFilter {

	@Override
	public boolean accept(@NotNull TailNode node, RefUpdates refUpdates) {
		// Rejects the node when the updates leave its primary branch unmodified.
		if (refUpdates.isUnmodified(node.getPrimaryBranch())) {
			return false;
		}
		return true;
	}

}
