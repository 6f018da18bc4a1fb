/*
 * Accepts a two-node change that is a creation or deletion, meaning one side has no commit id, or
 * whose sides differ in kind, copy flag, replacement flag or commit id. Two nodes that both lack
 * ids count as a creation and pass. Every pair is accepted.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.Log;

final class ModifiedFilter implements ChangeFilter {
	@Override
	public boolean accept(ChangeSource nodes) {
		// Requires exactly two nodes, because only indices 0 and 1 are read below.
		Log.checkCount(2, nodes.getCount());

		final SvnNode node1 = nodes.getNode(0);
		final SvnNode node2 = nodes.getNode(1);

		if (node1.getCommitId() == null) {
			// creation
			return true;
		}
		if (node2.getCommitId() == null) {
			// deletion
			return true;
		}

		// modification
		return node1.getKind().isFile() != node2.getKind().isFile() ||
			node1.getKind().isDirectory() != node2.getKind().isDirectory() ||
			node1.isCopied() != node2.isCopied() ||
			node1.isReplaced() != node2.isReplaced() ||
			!java.util.Objects.equals(node1.getCommitId(), node2.getCommitId());
	}

	@Override
	public boolean acceptPair(ChangeSource nodes) {
		return true;
	}
}
