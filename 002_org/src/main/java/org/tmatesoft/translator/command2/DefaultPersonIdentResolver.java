/*
 * Takes each identity from the commit metadata's author-or-committer value, whatever the branch,
 * so author and committer come out as the same person; for a merge, the author comes from the
 * merge commit instead of the given commit.
 */
package org.tmatesoft.translator.command2;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.RefKey;

final class DefaultPersonIdentResolver implements PersonIdentResolver {

  @Override
  public PersonIdent authorOf(RefKey branch, CommitMetadata commit) {
    return commit.getAuthorOrCommitter();
  }

  @Override
  public PersonIdent committerOf(RefKey branch, CommitMetadata commit) {
    return commit.getAuthorOrCommitter();
  }

  @Override
  public PersonIdent authorOfMerge(RefKey branch, CommitMetadata commit, CommitMetadata mergeCommit) {
    return authorOf(branch, mergeCommit);
  }
}
