/*
 * Callback pair around the processing of one change source; NONE ignores both calls.
 */
package com.miratra.svngitkit.core.commit;

public interface NodeListener {
	NodeListener NONE = new NullNodeListener();

	void onNode(ChangeSource nodes);

	void onNodeEnd(ChangeSource nodes);
}
