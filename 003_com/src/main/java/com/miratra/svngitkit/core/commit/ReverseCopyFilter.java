/*
 * Accepts every change just as ACCEPT_ALL does, but rejects a pair when node 1 is replaced and
 * node 0 is not.
 */
package com.miratra.svngitkit.core.commit;

final class ReverseCopyFilter implements ChangeFilter {
	@Override
	public boolean accept(ChangeSource nodes) {
		return ACCEPT_ALL.accept(nodes);
	}

	@Override
	public boolean acceptPair(ChangeSource nodes) {
		return nodes.getNode(0).isReplaced() ||
			!nodes.getNode(1).isReplaced();
	}
}
