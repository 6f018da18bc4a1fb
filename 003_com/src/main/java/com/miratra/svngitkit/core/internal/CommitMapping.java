/*
 * Declares how to find a repository binding from a collection of paths and map it to a repo ref, a
 * branch and a revision.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.RefSpec;

import java.util.Collection;

public interface CommitMapping {
  RepositoryConfig findBinding(Collection path);

  RefSpec getRepoRef(RepositoryConfig commit);

  Branch mapPath(RepositoryConfig commit);

  long getRevision();
}
