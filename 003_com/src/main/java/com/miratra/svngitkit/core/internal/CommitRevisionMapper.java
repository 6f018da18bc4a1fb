package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;

/**
 * Maps a commit id to its merge info (OptionalValue).
 */
public interface CommitRevisionMapper {
  OptionalValue resolve(CommitId id);
}
