/*
 * Entry filter that reads only the two flags and accepts an entry unless both are set.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.RevisionEntry;

import java.util.List;

/**
 * Filter that rejects entries with both flags set.
 */
final class NotBothFlagsEntryFilter implements EntryFilter {
	NotBothFlagsEntryFilter() {
	}

	public boolean accept(
			GitSvnRepository repository,
			FetchState fetchState,
			BranchBinding destinationBinding,
			RevisionEntry entry,
			List<CommitId> sourceCommits,
			boolean hasSourceCommit1,
			boolean hasSourceCommit2) {
		// Truth table: false/false, true/false and false/true are accepted; only true/true is
		// rejected.
		return !hasSourceCommit1 || !hasSourceCommit2;
	}
}
