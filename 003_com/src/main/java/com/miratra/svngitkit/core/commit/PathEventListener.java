package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.editor.SvnEditor;

/**
 * Gets one callback for each kind of path event seen by the SVN editor.
 */
public interface PathEventListener {
	PathEventListener NONE = new NullPathEventListener();

	void onAdd(SvnEditor editor, String node);

	void onDelete(SvnEditor editor, String node);

	void onModify(SvnEditor editor, String node);

	void onCopy(SvnEditor editor, String node);

	void onMove(SvnEditor editor, String node);

	void onLock(SvnEditor editor, String node);

	void onUnlock(SvnEditor editor, String node);

	void onPropertyChange(SvnEditor editor, String node);
}
