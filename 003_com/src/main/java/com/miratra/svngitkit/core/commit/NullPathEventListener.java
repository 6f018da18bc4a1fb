package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.editor.SvnEditor;

/**
 * Listener that ignores all path events.
 */
final class NullPathEventListener implements PathEventListener {
	@Override
	public void onAdd(SvnEditor editor, String svnPath) {

	}

	@Override
	public void onDelete(SvnEditor editor, String svnPath) {

	}

	@Override
	public void onModify(SvnEditor editor, String svnPath) {

	}

	@Override
	public void onCopy(SvnEditor editor, String svnPath) {

	}

	@Override
	public void onMove(SvnEditor editor, String svnPath) {

	}

	@Override
	public void onLock(SvnEditor editor, String svnPath) {

	}

	@Override
	public void onPropertyChange(SvnEditor editor, String svnPath) {

	}

	@Override
	public void onUnlock(SvnEditor editor, String svnPath) {

	}
}
