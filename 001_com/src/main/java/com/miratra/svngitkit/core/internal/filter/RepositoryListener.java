package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

/**
 * Callbacks for repository ref updates.
 */

public interface RepositoryListener {
	void onRefRemoved(GitSvnRepository repository, Ref2 ref);

	/**
	 * ignoreUnmergedWarning asks the listener not to warn when the new commit does not contain the
	 * old one.
	 */
	void onRefUpdated(GitSvnRepository repository, Ref2 ref, CommitId newCommit, boolean ignoreUnmergedWarning);
}
