package com.miratra.svngitkit.core.commit;

/**
 * The sync state of one ref, as StateCollector records it and RefStates reads it: its remote
 * prefix, the ref it maps to, whether it is committed, dirty or locked, and the remote revision
 * (null when none was kept).
 */
final class RefEntry {
	/**
	 * Every field is fixed at construction.
	 */
	final NamePrefix prefix;
	final RefSpec2 mappedRef;
	final boolean committed;
	final boolean dirty;
	final boolean locked;
	/**
	 * A Long rather than a long, so that a missing remote revision can be null.
	 */
	final Long revision;

	RefEntry(NamePrefix prefix, RefSpec2 mappedRef, boolean committed, boolean dirty, boolean locked, Long revision) {
		this.prefix = prefix;
		this.mappedRef = mappedRef;
		this.committed = committed;
		this.dirty = dirty;
		this.locked = locked;
		this.revision = revision;
	}
}
