/*
 * Backs TreeWalkListener.NONE; enter, leave and visit are ignored, and so are the default aliases
 * that delegate to them.
 */
package com.miratra.svngitkit.core.commit;

final class NullTreeWalkListener implements TreeWalkListener {
	@Override
	public void onEnter(final StateTracker state) {
	}

	@Override
	public void onLeave(final StateTracker state) {
	}

	@Override
	public void onVisit(final StateTracker state) {
	}
}
