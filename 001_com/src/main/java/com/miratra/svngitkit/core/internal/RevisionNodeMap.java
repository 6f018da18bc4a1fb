/*
 * Listens for ref changes and records the last commit id reported for each ref. onRefUpdated
 * stores the commit and overwrites any earlier one. onRefRemoved keeps the ref as a key but maps
 * it to null. As a result, getCommits still lists removed refs, and getNode returns null both for
 * removed refs and for refs never seen.
 */
package com.miratra.svngitkit.core.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.filter.RepositoryListener;

public class RevisionNodeMap implements RepositoryListener {
  private final Map<Ref2, CommitId> nodesByCommit;

  public RevisionNodeMap() {
    nodesByCommit = new HashMap<Ref2, CommitId>();
  }

  @Override
  public void onRefRemoved(@NotNull GitSvnRepository repository, @NotNull Ref2 directory) {
    nodesByCommit.put(directory, null);
  }

  @Override
  public void onRefUpdated(@NotNull GitSvnRepository repository, @NotNull Ref2 key, @NotNull CommitId metadataCommit, boolean sourceOrTarget) {
    nodesByCommit.put(key, metadataCommit);
  }

  @NotNull
  public Set<Ref2> getCommits() {
    // The set is a read-only view over the live key set, not a snapshot, so it reflects later
    // updates.
    return Collections.unmodifiableSet(nodesByCommit.keySet());
  }

  @Nullable
  public CommitId getNode(@NotNull Ref2 directory) {
    return nodesByCommit.get(directory);
  }
}
