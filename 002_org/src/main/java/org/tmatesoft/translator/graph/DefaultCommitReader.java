/*
 * Reads commit metadata from the Git repository with JGit. It opens the repository and a single
 * RevWalk lazily on the first lookup and reuses them until close releases both. Lookups by node
 * use metadata already cached on the node and go to the repository only when it has none.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Resources;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.io.IOException;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

public class DefaultCommitReader implements CommitLookup {
  private final GitSvnRepository context;
  private Repository repository;
  private RevWalk walk;
  
  public DefaultCommitReader(GitSvnRepository context) {
    this.context = context;
    this.walk = null;
  }

  /**
   * Either resource may never have been opened, hence the null checks. The walk is closed before
   * the repository it reads from.
   */
  public void close() {
    if (walk != null) {
      Resources.closeQuietly(walk);
    }
    if (repository != null) {
      repository.close();
    }
  }
  
  @Override
  public CommitMetadata lookupByNode(CommitNode node) {
    CommitMetadata metadata = node.getRefState();
    if (metadata == null) {
      metadata = lookupById(node.getCommitId());
    }
    return metadata;
  }

  @Override
  public CommitMetadata lookupById(CommitId commitId) {
    final RevWalk walk = getWalk();
    try {
      final RevCommit commit = walk.parseCommit(commitId.toObjectId());
      final PersonIdent authorIdent = commit.getAuthorIdent();
      final PersonIdent committerIdent = commit.getCommitterIdent();
      final String fullMessage = commit.getFullMessage();
      final int commitTime = commit.getCommitTime();
      final CommitId resolvedId = CommitId.of(commit.getId());

      // The id stored is the one parsed from the repository, not the one asked for.
      return new CommitMetadata(authorIdent, committerIdent, fullMessage, commitTime, resolvedId); 
    } catch (IOException e) {
      // IO failures, such as an id with no commit object behind it, surface as the kit's unchecked
      // exception.
      throw GitKitException2.wrap(e);
    }
  }

  private Repository openRepository() {
    if (repository == null) {
      try {
        repository = context.openFileRepository();
      } catch (IOException e) {
        throw GitKitException2.wrap(e);
      }
    }
    return repository;
  }
  
  private RevWalk getWalk() {
    if (walk == null) {
      // Building the walk opens the repository on demand, so the first lookup pays for both.
      walk = new RevWalk(openRepository());
    }
    return walk;
  }
}
