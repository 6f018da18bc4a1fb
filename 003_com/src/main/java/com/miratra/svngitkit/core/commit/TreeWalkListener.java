package com.miratra.svngitkit.core.commit;

/**
 * Called when the walk enters, leaves or visits a tree node.
 */
public interface TreeWalkListener {
	TreeWalkListener NONE = new NullTreeWalkListener();

	void onEnter(final StateTracker state);

	void onLeave(final StateTracker state);

	void onVisit(final StateTracker state);
}
