/*
 * Looks up the non-null CommitInfo of a commit, given either its graph node or its CommitId.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.jetbrains.annotations.NotNull;

public interface ContextResolver {

  @NotNull
  CommitInfo forCommit(CommitNode commit);

  @NotNull
  CommitInfo forCommitId(CommitId commit);

}
