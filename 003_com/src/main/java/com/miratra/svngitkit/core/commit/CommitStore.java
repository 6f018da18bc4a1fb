/*
 * Storage contract that links Git commits to repository bindings and records per-path SVN
 * revisions under ref names. Commits are written with their message and binding, and bindings are
 * looked up or stored by commit id. Revisions can be listed within a RevisionRange, deleted or
 * copied.
 */
package com.miratra.svngitkit.core.commit;

import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;

import com.miratra.svngitkit.core.internal.RepoBinding;

public interface CommitStore {
	RepoBinding findBinding(final CommitId commitId);

	CommitId writeCommit(final CommitBuilder commitBuilder, String commitMessage, final RepoBinding repoBinding);

	void storeBinding(final CommitId commitId, final RepoBinding repoBinding);

	RemoteRef putRevision(final String refName, final String svnPath, final long svnRevision, final CommitId commitId);

	List listRevisions(final String currentContent, final String svnUrl, final RevisionRange range);

	void deleteRevisions(final String refName, final String svnPath);

	void copyRevisions(final String refName, final String svnPath, final String commitId);

	// The lookups above under the names other callers use.

	default RepoBinding bindingOf(final CommitId commitId) {
		return findBinding(commitId);
	}

	default RepoBinding lookup(final CommitId commitId) {
		return findBinding(commitId);
	}

	default List findRefs(final String uuid, final String refName, final RevisionRange range) {
		// Arguments are passed straight through in order, so uuid becomes currentContent and
		// refName becomes svnUrl.
		return listRevisions(uuid, refName, range);
	}
}
