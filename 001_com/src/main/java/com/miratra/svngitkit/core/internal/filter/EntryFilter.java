package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.RevisionEntry;

import java.util.List;

/**
 * Filter for revision entries.
 */

public interface EntryFilter {
	/**
	 * Shared stateless instances; each filter decides only from the two boolean flags.
	 */
	EntryFilter ACCEPT_ALL = new AcceptAllEntryFilter();
	EntryFilter NOT_OTHER_FLAG = new NotOtherFlagEntryFilter();
	EntryFilter NOT_BOTH_FLAGS = new NotBothFlagsEntryFilter();

	/**
	 * The filter that lets every entry through, under the names the fetcher (no path filter) and
	 * the commit editor (empty commits are still written) use for it.
	 */
	EntryFilter NONE = ACCEPT_ALL;
	EntryFilter DEFAULT = ACCEPT_ALL;

	/**
	 * Returns true when the entry should be processed for the destination binding.
	 */
	boolean accept(
			GitSvnRepository repository,
			FetchState fetchState,
			BranchBinding destinationBinding,
			RevisionEntry entry,
			List<CommitId> sourceCommits,
			boolean hasSourceCommit1,
			boolean hasSourceCommit2);

	default boolean isCommitRequired(
			GitSvnRepository repository,
			FetchState fetchState,
			BranchBinding destinationBinding,
			RevisionEntry entry,
			List<CommitId> sourceCommits,
			boolean hasSourceCommit1,
			boolean hasSourceCommit2) {
		return accept(repository, fetchState, destinationBinding, entry, sourceCommits, hasSourceCommit1, hasSourceCommit2);
	}
}
