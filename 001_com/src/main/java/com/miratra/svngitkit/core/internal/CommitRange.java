/*
 * Maps commit hashes to SVN revision numbers within one range. store records a hash at a revision,
 * and the queries read single revisions, the range's ends, or a from-to window; getRevisions and
 * getHashes list what is held, and clear empties it. Every default method only forwards to one
 * abstract method under another name, so an implementer supplies the abstract ones and all their
 * aliases follow.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommitRange {
	long getFirstRevision();

	long getLastRevision();

	@Nullable
	CommitId getLastHash();

	/**
	 * The commit recorded at the revision or, failing that, at the nearest earlier one; null when
	 * there is none.
	 */
	@Nullable
	CommitId getHashAt(long revision);

	/**
	 * getFirstHashIn and getLastHashIn pick the hash at the low or high end of the stored
	 * revisions within the window, and give null when the window holds none.
	 */
	@Nullable
	CommitId getFirstHashIn(long from, long to);

	@Nullable
	CommitId getLastHashIn(long from, long to);

	long lastRevisionIn(long from, long to);

	long firstRevisionIn(long from, long to);

	boolean store(CommitId hash, long revision);

	@NotNull
	long[] getRevisions();

	@NotNull
	List<CommitId> getHashes(long fromRevision, long toRevision);

	void clear();

	// The range's queries under the other names their callers use.

	@Nullable
	default CommitId getHead() {
		return getLastHash();
	}

	@Nullable
	default CommitId getRevisionAt(long revision) {
		return getHashAt(revision);
	}

	@Nullable
	default CommitId getCommit(long revision) {
		return getHashAt(revision);
	}

	/**
	 * findBefore, findLowerCommit and getLatestCommit return exactly what getLastHashIn returns
	 * for the same window.
	 */
	@Nullable
	default CommitId findBefore(long from, long to) {
		return getLastHashIn(from, to);
	}

	@Nullable
	default CommitId findLowerCommit(long from, long to) {
		return getLastHashIn(from, to);
	}

	@Nullable
	default CommitId getLatestCommit(long from, long to) {
		return getLastHashIn(from, to);
	}

	/**
	 * findAfter, findUpperCommit and getEarliestCommit return exactly what getFirstHashIn returns
	 * for the same window.
	 */
	@Nullable
	default CommitId findAfter(long from, long to) {
		return getFirstHashIn(from, to);
	}

	@Nullable
	default CommitId findUpperCommit(long from, long to) {
		return getFirstHashIn(from, to);
	}

	@Nullable
	default CommitId getEarliestCommit(long from, long to) {
		return getFirstHashIn(from, to);
	}

	/**
	 * countBetween and findRevision hand back lastRevisionIn's value unchanged; no arithmetic on
	 * from and to happens here.
	 */
	default long countBetween(long from, long to) {
		return lastRevisionIn(from, to);
	}

	default long findRevision(long from, long to) {
		return lastRevisionIn(from, to);
	}

	/**
	 * distanceBetween hands back firstRevisionIn's value unchanged.
	 */
	default long distanceBetween(long from, long to) {
		return firstRevisionIn(from, to);
	}

	/**
	 * containsCommit records the pair through store and returns store's result, so calling it
	 * changes the range.
	 */
	default boolean containsCommit(CommitId commit, long revision) {
		return store(commit, revision);
	}

	@NotNull
	default List<CommitId> listCommits(long fromRevision, long toRevision) {
		return getHashes(fromRevision, toRevision);
	}

	@NotNull
	default List<CommitId> getCommits(long fromRevision, long toRevision) {
		return getHashes(fromRevision, toRevision);
	}

	@NotNull
	default long[] getVolatileRevisions() {
		return getRevisions();
	}

	/**
	 * clearIndex and close both just call clear, so the range can still be used after either.
	 */
	default void clearIndex() {
		clear();
	}

	default void close() {
		clear();
	}
}
