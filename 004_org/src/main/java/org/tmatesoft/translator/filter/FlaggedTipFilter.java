package org.tmatesoft.translator.filter;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.branch.TailNode;

public class FlaggedTipFilter implements RefFilter {

	@Override
	public boolean accept(@NotNull TailNode node, RefUpdates refUpdates) {
		final CommitNode parent = node.getNaturalAncestor();
		// A node whose natural ancestor is skipped is rejected; a missing ancestor passes.
		if (parent != null && parent.isSkipped()) {
			return false;
		}
		return true;
	}

}
