/*
 * Keeps in a JGit revision walk only commits whose stored metadata leads to a path entry with both
 * path and branch set. hasSvnMapping does that lookup and can also be called on its own.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.io.IOException;

import lombok.SneakyThrows;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class MappedCommitFilter extends RevFilter {
  private final GitSvnRepository repository;

  public static boolean hasSvnMapping(final GitSvnRepository repository, final RevCommit commit) {
    final Metadata metadata = repository.getCommitHandler().findMetadata(CommitId.ofNonZero(commit));
    if (metadata == null) {
      return false;
    }

    final PathEntry pathEntry = repository.getPathEntry(metadata);

    return pathEntry != null && pathEntry.getPath() != null && pathEntry.getBranch() != null;
  }

  public MappedCommitFilter(final GitSvnRepository repository) {
    this.repository = repository;
  }

  @Override
  @SneakyThrows
  public boolean include(final RevWalk walker, final RevCommit cmit) {
    walker.parseBody(cmit);
    try {
      return hasSvnMapping(repository, cmit);
    }
    catch (Exception gitKitException) {
      // GitKitException2 may arrive undeclared
      if (gitKitException instanceof GitKitException2) {
        throw new IOException(gitKitException);
      }
      throw gitKitException;
    }
  }

  @Override
  public RevFilter clone() {
    // The filter holds only a final repository reference, so the same instance is returned.
    return this;
  }
}
