/*
 * Do-nothing implementation behind PathEventListener.NONE. All eight before and after hooks, for
 * adding and opening directories, deleting entries and handling entries, return without effect.
 * The parameter is named svnPath here and node in the interface, but only its position matters.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.editor.SvnEditor;

final class NullPathEventListener implements PathEventListener {
	@Override
	public void beforeAddDir(SvnEditor editor, String svnPath) {

	}

	@Override
	public void afterAddDir(SvnEditor editor, String svnPath) {

	}

	@Override
	public void beforeOpenDir(SvnEditor editor, String svnPath) {

	}

	@Override
	public void afterOpenDir(SvnEditor editor, String svnPath) {

	}

	@Override
	public void beforeDeleteEntry(SvnEditor editor, String svnPath) {

	}

	@Override
	public void afterDeleteEntry(SvnEditor editor, String svnPath) {

	}

	@Override
	public void afterEntry(SvnEditor editor, String svnPath) {

	}

	@Override
	public void beforeEntry(SvnEditor editor, String svnPath) {

	}
}
