/*
 * Holds a ref, a revision number and a commit id together; EMPTY has a null ref and id with
 * revision -1. toString renders them as name@revision=id.
 */
package com.miratra.svngitkit.core.fetch;

public class RefTarget {
	public static final RefTarget EMPTY = new RefTarget(null, -1, null);

	private Ref2 ref;
	private long revision;
	private CommitId objectId;

	public RefTarget(Ref2 ref, long revision, CommitId objectId) {
		this.ref = ref;
		this.revision = revision;
		this.objectId = objectId;
	}

	public Ref2 getRef() {
		return ref;
	}

	public long getRevision() {
		return revision;
	}

	public CommitId getObjectId() {
		return objectId;
	}

	@Override
	public String toString() {
		return ref.getName() + "@" + getRevision() + "=" + getObjectId();
	}
}
