/*
 * Declares the writing side of a Git import on GitSvnRepository objects: begin, applying changes
 * between two commit ids under an optional remote ref, committing a tree for a ref, and end. It
 * also declares branch deletion, branch copying and setting bare and JSON flags. It inherits every
 * member of Dispatcher and Config2 as well.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GitRepositoryWriter extends Dispatcher, Config2 {
  void begin(GitSvnRepository tabBranch) throws IOException;

  /**
   * remoteRefPath may be null; both commit ids are required.
   */
  void applyChanges(GitSvnRepository tabBranch, @Nullable GitRef remoteRefPath, CommitId slashedRef, CommitId commitId) throws SyncException, IOException;

  void commitTree(GitSvnRepository masterRepositoryHead, @NotNull GitRef refName, boolean fromJson) throws IOException;

  void end(GitSvnRepository masterRepositoryHead);

  void deleteBranch(GitSvnRepository repository, String localBranchName);

  void copyBranch(GitSvnRepository repository, GitSvnRepository tempDirectory);

  void setFlags(GitSvnRepository workingDirectory, boolean bare, boolean fromJson);
}
