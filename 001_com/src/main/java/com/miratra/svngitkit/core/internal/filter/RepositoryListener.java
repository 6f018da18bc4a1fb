package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

/**
 * Callbacks for repository ref updates.
 */

public interface RepositoryListener {
	default void onRefRemoved(GitSvnRepository repository, Ref2 ref) {
		deleteRef(repository, ref);
	}

	/**
	 * ignoreUnmergedWarning asks the listener not to warn when the new commit does not contain the
	 * old one.
	 */
	default void onRefUpdated(GitSvnRepository repository, Ref2 ref, CommitId newCommit, boolean ignoreUnmergedWarning) {
		updateRef(repository, ref, newCommit, ignoreUnmergedWarning);
	}

	// The two callbacks under the names CommitEditor gives them (an implementer gives one name of
	// each pair).

	default void deleteRef(GitSvnRepository repository, Ref2 ref) {
		onRefRemoved(repository, ref);
	}

	default void updateRef(GitSvnRepository repository, Ref2 ref, CommitId newCommit, boolean ignoreUnmergedWarning) {
		onRefUpdated(repository, ref, newCommit, ignoreUnmergedWarning);
	}
}
