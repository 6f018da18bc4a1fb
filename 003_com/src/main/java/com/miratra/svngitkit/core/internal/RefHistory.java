package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;

import java.util.List;

/**
 * Revision and commit lookups over a history.
 */
public interface RefHistory {
  long minRevision();

  long maxRevision();

  CommitId latestCommit();

  /**
   * The commit at the revision or at the nearest earlier one; null when there is none.
   */
  CommitId commitAtOrBefore(long revision);

  CommitId lastCommitBetween(long remote, long firstPage);

  CommitId firstCommitBetween(long remote, long lastRevision);

  long lastRevisionBetween(long remote, long firstPage);

  long firstRevisionBetween(long lastRevision, long page);

  boolean add(CommitId refSpec, long revision);

  long[] getRevisionNumbers();

  List listCommits(long refSpec, long revision);

  /**
   * Clears any state built up so far.
   */
  void clear();

  // The lookups under the other names their callers use (each as its twin in 001 CommitRange:
  // findFirstCommit = getFirstHashIn, findLastCommit = getLastHashIn, countCommits =
  // lastRevisionIn, nextRevision = firstRevisionIn).

  default long getFirstRevision() {
    return minRevision();
  }

  default long getLastRevision() {
    return maxRevision();
  }

  default CommitId getHeadCommit() {
    return latestCommit();
  }

  default CommitId getCommit(long revision) {
    return commitAtOrBefore(revision);
  }

  default CommitId getHead() {
    return latestCommit();
  }

  default CommitId getRevision(long revision) {
    return commitAtOrBefore(revision);
  }

  default CommitId commitAt(long revision) {
    return commitAtOrBefore(revision);
  }

  default CommitId findFirstCommit(long from, long to) {
    return firstCommitBetween(from, to);
  }

  default CommitId findLastCommit(long from, long to) {
    return lastCommitBetween(from, to);
  }

  default long countCommits(long from, long to) {
    return lastRevisionBetween(from, to);
  }

  default long nextRevision(long from, long to) {
    return firstRevisionBetween(from, to);
  }

  default boolean contains(CommitId commit, long revision) {
    return add(commit, revision);
  }

  default long[] getRevisions() {
    return getRevisionNumbers();
  }

  default List getCommits(long from, long to) {
    return listCommits(from, to);
  }

  default void reset() {
    clear();
  }

  // As the twin 001 CommitRange's getLatestCommit (= getLastHashIn), getEarliestCommit
  // (= getFirstHashIn), getCommits, findRevision and put.

  default CommitId findEndCommit(long from, long to) {
    return lastCommitBetween(from, to);
  }

  default CommitId findStartCommit(long from, long to) {
    return firstCommitBetween(from, to);
  }

  default List collectCommitIds(long from, long to) {
    return listCommits(from, to);
  }

  default long lastRevisionBefore(long from, long to) {
    return lastRevisionBetween(from, to);
  }

  default boolean record(CommitId commit, long revision) {
    return add(commit, revision);
  }
}
