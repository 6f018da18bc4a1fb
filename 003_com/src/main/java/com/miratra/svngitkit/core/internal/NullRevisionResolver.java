/*
 * No-op RevisionResolver used as RevisionResolver.DEFAULT: resolve returns null for any branch and
 * revision, and record keeps nothing.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;

final class NullRevisionResolver implements RevisionResolver {
  @Override
  public CommitId resolve(final Branch path, final long revision) {
    return null;
  }

  @Override
  public void record(final CommitId publishedCommit, final Branch refPath, final long revision) {
    // nothing to do
  }
}
