/*
 * Wraps one commit id of a Git-SVN repository and, on first use, loads the JGit commit and its
 * stored revision metadata to answer questions about the commit and its first parent. Questions
 * about the parent go through getParent, which builds and caches a second node for the first
 * parent id, so chained calls walk back one commit at a time. Revision numbers come from the
 * repository's commit handler. The branch binding is found by looking up the metadata's root URL
 * among the repository's path entries. Missing data gives null, or -1 for revisions.
 */
package org.tmatesoft.translator.command2;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Metadata;
import com.miratra.svngitkit.core.internal.PathEntry;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitNode {

  private final GitSvnRepository repository;

  private final CommitId commitId;

  /**
   * Set once the commit lookup has run, because the looked-up commit may itself be null and so
   * cannot show whether loading already happened.
   */
  private boolean loaded;

  private RevCommit revCommit;

  private Metadata revisionInfo;

  private CommitNode parent;

  public CommitNode(GitSvnRepository repository, CommitId commitId) {
    this.repository = repository;
    this.commitId = commitId;
    this.loaded = false;
  }

  public CommitId getCommitId() {
    return commitId;
  }

  public CommitId getParentId() {
    final RevCommit revCommit = getRevCommit();
    if (revCommit.getParentCount() == 0) {
      return null;
    }
    // Only the first parent is used, so for a merge commit the other parents are ignored here.
    return CommitId.of(getRevCommit().getParent(0));
  }

  public CommitId getTreeId() {
    final RevCommit revCommit = getRevCommit();
    if (revCommit == null) {
      return null;
    }
    return CommitId.of(revCommit.getTree());
  }

  public CommitId getParentTreeId() {
    if (getParent() == null) {
      return null;
    }
    return getParent().getTreeId();
  }

  public BranchBinding getMetadata() {
    final Metadata revisionInfo = getRevisionInfo();
    if (revisionInfo == null) {
      return null;
    }
    final PathEntry rev = getRepository().findEntry(revisionInfo.getRootUrl());
    if (rev == null) {
      return null;
    }

    return rev.getBinding();
  }

  public BranchBinding getParentMetadata() {
    if (getParent() == null) {
      return null;
    }
    return getParent().getMetadata();
  }

  public long getRevision() {
    final Metadata revisionInfo = getRevisionInfo();
    if (revisionInfo == null) {
      return -1;
    }
    return revisionInfo.getRevision();
  }

  public long getParentRevision() {
    if (getParent() == null) {
      return -1;
    }
    return getParent().getRevision();
  }

  public String getMessage() {
    return getRevCommit().getFullMessage();
  }

  public String formatAuthor(com.miratra.svngitkit.core.internal.authors.IdentityResolver authorTranslator) {
    return authorTranslator.mapAuthorName(getRevCommit().getAuthorIdent());
  }

  private GitSvnRepository getRepository() {
    return repository;
  }

  private CommitId getCommitIdValue() {
    return commitId;
  }

  public CommitNode getParent() {
    if (parent == null) {
      parent = createParent();
    }

    return parent;
  }

  private CommitNode createParent() {
    final CommitId parentId = getParentId();
    return new CommitNode(getRepository(), parentId);
  }

  private Metadata getRevisionInfo() {
    // A null lookup result is not cached, so the commit handler is asked again on the next call.
    if (revisionInfo == null) {
      revisionInfo = loadRevisionInfo();
    }

    return revisionInfo;
  }

  private Metadata loadRevisionInfo() {
    final CommitId commit = getCommitIdValue();
    if (commit == null) {
      return null;
    }
    return repository.getCommitHandler().find(commit);
  }


  private RevCommit getRevCommit() {
    if (!loaded) {
      loaded = true;
      revCommit = loadRevCommit();
    }
    return revCommit;
  }

  private RevCommit loadRevCommit() {
    if (getCommitIdValue() == null) {
      return null;
    }
    return getRepository().findCommit(getCommitIdValue());
  }
}
