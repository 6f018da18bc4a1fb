/*
 * Entry filter that ignores all its arguments and accepts every entry. EntryFilter holds one
 * instance of it under the names ACCEPT_ALL, NONE and DEFAULT.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.RevisionEntry;

import java.util.List;

/**
 * Entry filter that accepts all entries.
 */
final class AcceptAllEntryFilter implements EntryFilter {
	AcceptAllEntryFilter() {
	}

	public boolean accept(
			GitSvnRepository repository,
			FetchState fetchState,
			BranchBinding destinationBinding,
			RevisionEntry entry,
			List<CommitId> sourceCommits,
			boolean hasSourceCommit1,
			boolean hasSourceCommit2) {
		return true;
	}
}
