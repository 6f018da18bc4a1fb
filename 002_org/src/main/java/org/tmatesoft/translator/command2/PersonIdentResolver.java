/*
 * Chooses the author and committer identities for a commit on a branch, with a separate choice for
 * the author of a merge; DEFAULT resolves them from the commit metadata.
 */
package org.tmatesoft.translator.command2;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.RefKey;

public interface PersonIdentResolver {

  PersonIdentResolver DEFAULT = new DefaultPersonIdentResolver();

  PersonIdent authorOf(RefKey branch, CommitMetadata commit);

  PersonIdent committerOf(RefKey branch, CommitMetadata commit);

  PersonIdent authorOfMerge(RefKey branch, CommitMetadata commit, CommitMetadata mergeCommit);

}
