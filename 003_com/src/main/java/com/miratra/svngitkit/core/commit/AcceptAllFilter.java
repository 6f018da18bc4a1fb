/*
 * Change filter that accepts every node set and every pair without inspecting them.
 */
package com.miratra.svngitkit.core.commit;

final class AcceptAllFilter implements ChangeFilter {
	@Override
	public boolean accept(ChangeSource nodes) {
		return true;
	}

	@Override
	public boolean acceptPair(ChangeSource nodes) {
		return true;
	}
}
