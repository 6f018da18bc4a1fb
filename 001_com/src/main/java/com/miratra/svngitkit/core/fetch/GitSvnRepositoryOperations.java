/*
 * Declares repository operations addressed by File directories: resetting and removing a
 * repository, importing a revision between two commits, checking a ref out, writing JSON config,
 * recording commits, and updating or merging refs. Options for bare and JSON modes are set here
 * too. It extends Config2 and redeclares that interface's accepts method with the same signature.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface GitSvnRepositoryOperations extends Config2 {
  @Override
  boolean accepts(GitSvnRepository repository, String ref, String cause, boolean onlyCheck);

  void resetWorkingCopy(File directory);

  void importRevision(File directory, GitRef tabBranch, CommitId svnParent, CommitId curTip) throws SyncException;

  void checkoutInto(File directory, @NotNull GitRef tabBranch, boolean bare);

  void removeRepository(File directory);

  void writeConfig(File directory, String configJson);

  void recordCommits(File directory, List<CommitId> commits) throws SyncException;

  void updateBranch(File masterRepositoryHeadDirectory, GitRef refName, boolean fromJson);

  void mergeRefs(File tempDirectory, File masterDirectory, Collection<Ref2> slashedTabBranches);

  void setOptions(File workingDirectory, boolean bare, boolean fromJson);
}
