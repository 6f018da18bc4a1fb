/*
 * Accepts a two-node change only when the nodes differ in file or directory kind, copy or replace
 * flag, or commit id. Two nodes with null ids and equal flags are rejected, because Objects.equals
 * treats null as equal to null.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.Log;

final class NodeChangedFilter implements ChangeFilter {
	@Override
	public boolean accept(ChangeSource nodes) {
		Log.checkCount(2, nodes.getCount());

		final SvnNode node1 = nodes.getNode(0);
		final SvnNode node2 = nodes.getNode(1);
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
