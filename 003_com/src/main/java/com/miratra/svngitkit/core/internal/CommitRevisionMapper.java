package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;

/**
 * Maps a commit id to its RevisionInfo.
 */
public interface CommitRevisionMapper {
  RevisionInfo revisionOf(CommitId id);
}
