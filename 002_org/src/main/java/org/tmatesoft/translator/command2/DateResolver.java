/*
 * Chooses the author and committer dates for a commit on a branch, with a separate choice for the
 * author date of a merge; DEFAULT holds the plain implementation.
 */
package org.tmatesoft.translator.command2;

import java.util.Date;

import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.RefKey;

public interface DateResolver {

  DateResolver DEFAULT = new DefaultDateResolver();

  Date authorDate(RefKey branch, CommitMetadata commit);

  Date committerDate(RefKey branch, CommitMetadata commit);

  Date authorDateOfMerge(RefKey branch, CommitMetadata commit, CommitMetadata mergeCommit);

}
