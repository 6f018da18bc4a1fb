/*
 * A FileChange whose replay is bracketed by the owner's beforeEntry and afterEntry hooks for its
 * path.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.FileChange;
import com.miratra.svngitkit.core.internal.editor.SvnEditor;

class NotifyingEntry extends FileChange {
	final long revision;
	final CommitOperation owner;
	NotifyingEntry(CommitOperation owner1, String name, long flags, char isPortable, boolean verbose, long revision) {
		super(name, flags, isPortable, verbose);
		owner = owner1;
		this.revision = revision;
	}
	@Override
	public void replay(SvnEditor context, long defaultRevision) {
		owner.hooks.beforeEntry(context, getPath());
		// The revision given at construction replaces the caller's default, and afterEntry is not
		// called if the replay throws.
		super.replay(context, revision);
		owner.hooks.afterEntry(context, getPath());
	}
}
