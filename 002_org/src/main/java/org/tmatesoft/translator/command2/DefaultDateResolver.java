/*
 * Takes every date from the commit metadata's own date and ignores the branch. Author and
 * committer dates both use the given commit, while a merge's author date uses the merge commit's
 * date.
 */
package org.tmatesoft.translator.command2;

import java.util.Date;

import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.RefKey;

final class DefaultDateResolver implements DateResolver {

  @Override
  public Date authorDate(RefKey branch, CommitMetadata commit) {
    return commit.getDate();
  }

  @Override
  public Date committerDate(RefKey branch, CommitMetadata commit) {
    return commit.getDate();
  }

  @Override
  public Date authorDateOfMerge(RefKey branch, CommitMetadata commit, CommitMetadata mergeCommit) {
    return mergeCommit.getDate();
  }

}
