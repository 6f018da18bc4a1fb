/*
 * Turns each revision reported by the branch enumeration into a RefEntry, stored in the shared map
 * under its ref name.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.GitContext;

import java.util.Map;

final class StateCollector implements FetchListener {
	final GitContext session;
	final Map states;
	StateCollector(GitContext session, Map refs) {
		this.session = session;
		states = refs;
	}
	@Override
	public void onRevision(NamePrefix prefix, RefSpec2 refName, CommitId id, long revision, boolean mapped, Branch branch, long remoteRev, boolean dirty, boolean locked) {
		RefSpec2 mappedRef = null;
		// The session is asked for a mapped ref only when the ref is both mapped and dirty;
		// otherwise the branch's own ref name, or null, is used.
		if (mapped && dirty) {
			mappedRef = session.findMappedRef(refName);
		}
		if (mappedRef == null) {
			mappedRef = branch != null ? branch.getRefName() : null;
		}
		// Branches always count as committed, and tags only at revision 0. Tags are then forced
		// dirty and unlocked, and the remote revision is stored only for revision 0.
		final boolean committed = refName.isBranch() || (refName.isTag() && revision == 0);
		if (refName.isTag()) {
			dirty = true;
			locked = false;
		}
		final RefEntry entry = new RefEntry(prefix, mappedRef, committed, dirty, locked, revision == 0 ? new Long(remoteRev) : null);
		states.put(refName, entry);
	}
}
