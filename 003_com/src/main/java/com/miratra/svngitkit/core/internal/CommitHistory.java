/*
 * Declares revision-indexed access to commits: first and last revision, head commit, lookup by
 * revision, range searches and counts, membership tests, the full revision list and a reset.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;

import java.util.List;

public interface CommitHistory {
  long getFirstRevision();

  long getLastRevision();

  CommitId getHeadCommit();

  CommitId getCommit(long revision);

  CommitId findFirstCommit(long remote, long firstPage);

  CommitId findLastCommit(long remote, long lastRevision);

  long countCommits(long remote, long firstPage);

  long nextRevision(long lastRevision, long page);

  boolean contains(CommitId refSpec, long revision);

  long[] getRevisions();

  List getCommits(long refSpec, long revision);

  void reset();
}
