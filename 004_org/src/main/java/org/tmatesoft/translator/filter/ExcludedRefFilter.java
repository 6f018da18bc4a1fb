package org.tmatesoft.translator.filter;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.branch.TailNode;

public class ExcludedRefFilter implements RefFilter {

	@Override
	public boolean accept(@NotNull TailNode node, RefUpdates refUpdates) {
		// Rejects the node when its primary branch has a pending change in the updates.
		if (refUpdates.hasChange(node.getPrimaryBranch())) {
			return false;
		}
		return true;
	}

}
