package com.miratra.svngitkit.core.commit;

/**
 * Called when the walk enters, leaves or visits a tree node.
 */
public interface TreeWalkListener {
	TreeWalkListener NONE = new NullTreeWalkListener();

	void onEnter(final StateTracker state);

	void onLeave(final StateTracker state);

	void onVisit(final StateTracker state);

	// The callbacks above under the names RebaseOperation uses (twin 001 ReplayListener:
	// beforeReplay, afterReplay, replaySkipped).

	default void beforeReplay(final StateTracker state) {
		onEnter(state);
	}

	default void afterHeadUpdate(final StateTracker state) {
		onVisit(state);
	}

	default void onSkip(final StateTracker state) {
		onLeave(state);
	}
}
