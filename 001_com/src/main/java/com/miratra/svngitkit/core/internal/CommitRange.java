package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommitRange {
	long getFirstRevision();

	long getLastRevision();

	/**
	 * Null when the range holds no head.
	 */
	@Nullable
	CommitId getHead();

	/**
	 * Null when no commit exists at that revision.
	 */
	@Nullable
	CommitId getRevisionAt(long resolvedRevision);

	@Nullable
	CommitId findBefore(long committedRevision, long expectedRevision);

	@Nullable
	CommitId findAfter(long committedRevision, long expectedRevision);

	long countBetween(long currentRebalanceRevision, long committedRevision);

	long distanceBetween(long currentRebalanceRevision, long committedRevision);

	boolean containsCommit(CommitId commit, long revision);

	/**
	 * Never null, but may be empty.
	 */
	@NotNull
	long[] getRevisions();

	@NotNull
	List<CommitId> listCommits(long startRevision, long lowRevision);

	void clearIndex();
}
