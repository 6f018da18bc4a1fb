package com.miratra.svngitkit.core.commit;

/**
 * Listener that ignores all events.
 */
final class NullNodeListener implements NodeListener {
	@Override
	public void onEnter(ChangeSource nodes) {

	}

	@Override
	public void onLeave(ChangeSource nodes) {

	}
}
