package com.miratra.svngitkit.core.commit;

import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;

import com.miratra.svngitkit.core.internal.RepoBinding;

/**
 * Stores commits and their repository bindings, and reads and updates remote refs by name and SVN
 * path.
 */
public interface CommitStore {
	RepoBinding getBinding(final CommitId commitId);

	CommitId createCommit(final CommitBuilder commitBuilder, String commitMessage, final RepoBinding repoBinding);

	void setBinding(final CommitId commitId, final RepoBinding repoBinding);

	RemoteRef getRemoteRef(final String refName, final String svnPath, final long svnRevision, final CommitId commitId);

	List listRefs(final String currentContent, final String svnUrl, final RevisionRange range);

	void removeRef(final String refName, final String svnPath);

	void updateRef(final String refName, final String svnPath, final String commitId);
}
