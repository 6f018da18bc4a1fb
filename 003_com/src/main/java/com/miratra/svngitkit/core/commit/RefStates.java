/*
 * Holds a snapshot of per-ref state keyed by ref name, either empty or filled by enumerating
 * branches, master included, through a StateCollector. A lookup for an absent ref returns null or
 * false rather than failing.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.GitContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RefStates {
	public static RefStates create() {
		return new RefStates(new HashMap<RefSpec2, RefEntry>());
	}
	public static RefStates load(GitContext session, NamePrefix branch, SyncListener listener) {
		final Map mirror = new HashMap();
		BranchEnumerator e = new BranchEnumerator(session);
		// The enumeration runs without requiring the lock and is restricted by the given prefix
		// through the remote filter.
		e.setLockRequired(false);
		e.setIncludeMaster(true);
		e.setRemoteFilter(branch);
		e.setMode(new StateCollector(session, mirror));
		e.run(listener);
		return new RefStates(mirror);
	}
	private final Map refs;
	private RefStates(Map refs) {
		this.refs = refs;
	}
	public Set getRefNames(boolean includeHead) {
		// A fresh copy is returned, so callers may change it without touching the stored map, and
		// HEAD is removed only from the copy.
		final Set names = new HashSet(refs.keySet());
		if (!includeHead) {
			names.remove(RefSpec2.HEAD);
		}
		return names;
	}
	public RefSpec2 getMappedRef(RefSpec2 refName) {
		final RefEntry entry = (RefEntry)refs.get(refName);
		return entry != null ? entry.mappedRef : null;
	}
	public NamePrefix getBranch(RefSpec2 refName) {
		final RefEntry entry = (RefEntry)refs.get(refName);
		return entry != null ? entry.prefix : null;
	}
	public boolean isCommitted(RefSpec2 refName) {
		final RefEntry entry = (RefEntry)refs.get(refName);
		return (entry != null && entry.committed);
	}
	public boolean isDirty(RefSpec2 refName) {
		final RefEntry entry = (RefEntry)refs.get(refName);
		return (entry != null && entry.dirty);
	}
	public boolean isLocked(RefSpec2 refName) {
		final RefEntry entry = (RefEntry)refs.get(refName);
		return (entry != null && entry.locked);
	}
	public Long getRevision(RefSpec2 refName) {
		// Null both for an unknown ref and for a known ref whose entry stored no revision.
		final RefEntry entry = (RefEntry)refs.get(refName);
		return entry != null ? entry.revision : null;
	}
}
