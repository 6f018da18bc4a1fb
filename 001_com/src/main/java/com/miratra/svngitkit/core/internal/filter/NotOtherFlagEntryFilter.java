/*
 * Entry filter that reads only the second flag and accepts an entry exactly when that flag is
 * false.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.RevisionEntry;

import java.util.List;

/**
 * Filter for entries without other-flag.
 */
final class NotOtherFlagEntryFilter implements EntryFilter {
	NotOtherFlagEntryFilter() {
	}

	public boolean accept(
			GitSvnRepository repository,
			FetchState fetchState,
			BranchBinding destinationBinding,
			RevisionEntry entry,
			List<CommitId> sourceCommits,
			boolean hasSourceCommit1,
			boolean hasSourceCommit2) {
		// The first flag and every other argument are ignored.
		return !hasSourceCommit2;
	}
}
