/*
 * Accepts a node pair outright when either side has no commit id, and otherwise defers to CHANGED.
 * A pair is rejected only when node 1 is replaced and node 0 is not.
 */
package com.miratra.svngitkit.core.commit;

final class CopyPairFilter implements ChangeFilter {
	@Override
	public boolean accept(ChangeSource nodes) {
		final SvnNode node1 = nodes.getNode(0);
		final SvnNode node2 = nodes.getNode(1);
		if (node1.getCommitId() == null || node2.getCommitId() == null) {
			return true;
		}

		return CHANGED.accept(nodes);
	}

	@Override
	public boolean acceptPair(ChangeSource nodes) {
		return nodes.getNode(0).isReplaced() ||
			!nodes.getNode(1).isReplaced();
	}
}
