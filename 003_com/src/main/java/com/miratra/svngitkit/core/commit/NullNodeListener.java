/*
 * Backs NodeListener.NONE; both node callbacks do nothing.
 */
package com.miratra.svngitkit.core.commit;

final class NullNodeListener implements NodeListener {
	@Override
	public void onNode(ChangeSource nodes) {

	}

	@Override
	public void onNodeEnd(ChangeSource nodes) {

	}
}
