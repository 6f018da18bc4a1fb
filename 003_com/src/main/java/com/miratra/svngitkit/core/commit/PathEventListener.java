/*
 * Hooks fired around SVN editor steps, each given the editor and the affected path, in before and
 * after pairs for adding and opening directories, deleting entries and handling entries. NONE
 * ignores all of them.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.editor.SvnEditor;

public interface PathEventListener {
	PathEventListener NONE = new NullPathEventListener();

	void beforeAddDir(SvnEditor editor, String node);

	void afterAddDir(SvnEditor editor, String node);

	void beforeOpenDir(SvnEditor editor, String node);

	void afterOpenDir(SvnEditor editor, String node);

	void beforeDeleteEntry(SvnEditor editor, String node);

	void afterDeleteEntry(SvnEditor editor, String node);

	void beforeEntry(SvnEditor editor, String node);

	void afterEntry(SvnEditor editor, String node);
}
