package com.miratra.svngitkit.core.fetch;

/**
 * What RemoteMapping keeps for one reference: the svn remote, the remote branch it tracks, whether
 * it counts as fetched, whether it tracks that branch, whether it is the remote's default branch,
 * and the fetched revision when the reference points at the fetched commit itself (else null).
 */
class RemoteMappingEntry {

	/**
	 * All fields are final, so an entry never changes after it is built; revision is boxed so that
	 * it can hold null.
	 */
	final Location remote;
	final Ref2 trackedRef;
	final boolean fetched;
	final boolean tracked;
	final boolean defaultBranch;
	final Long revision;

	RemoteMappingEntry(Location remote, Ref2 trackedRef, boolean fetched, boolean tracked, boolean defaultBranch, Long revision) {
		this.remote = remote;
		this.trackedRef = trackedRef;
		this.fetched = fetched;
		this.tracked = tracked;
		this.defaultBranch = defaultBranch;
		this.revision = revision;
	}
}
