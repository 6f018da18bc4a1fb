/*
 * Declares resolving a branch and revision to a commit id and recording a published commit;
 * DEFAULT resolves nothing.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;

public interface RevisionResolver {

  public static final RevisionResolver DEFAULT = new NullRevisionResolver();

  public CommitId resolve(Branch path, long revision);

  public void record(CommitId publishedCommit, Branch refPath, long revision);
}
