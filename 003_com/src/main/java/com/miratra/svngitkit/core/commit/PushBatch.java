/*
 * Holds one immutable step of a push: a copied, read-only commit list whose last element
 * getLastCommit returns, the batch size that bounds how many may remain, two boundary commits,
 * local and remote revisions, a partial flag and a shared StateTracker.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public final class PushBatch {

	final List commits;
	final int batchSize;
	final RevCommit fromCommit;
	final RevCommit toCommit;
	final long revision;
	final boolean partial;
	final long remoteRevision;
	final StateTracker mapping;

	PushBatch(final List commits, final int batchSize, final RevCommit fromCommit, final RevCommit toCommit, final long localRevision,
			final boolean isPartial, final long remoteRevision, final StateTracker mapping) {
		this.revision = localRevision;
		this.remoteRevision = remoteRevision;
		this.batchSize = batchSize;
		this.mapping = mapping;
		this.commits = Collections.unmodifiableList(new ArrayList(commits));
		this.fromCommit = fromCommit;
		this.toCommit = toCommit;
		partial = isPartial;
	}

	public RevCommit getLastCommit() {
		Log.assertTrue(hasMore());
		return (RevCommit) commits.get(commits.size() - 1);
	}

	public boolean hasMore() {
		// True until at most batchSize commits are left: with batchSize 2 and 5 commits it stays
		// true until 2 remain; with 0 it stays true while any commit is left.
		return commits.size() > batchSize;
	}

	public boolean hasRevision() {
		// -1 means no remote revision was recorded.
		return remoteRevision != -1L;
	}
}
