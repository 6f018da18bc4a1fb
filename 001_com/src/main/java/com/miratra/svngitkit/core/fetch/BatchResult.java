package com.miratra.svngitkit.core.fetch;

import java.util.ArrayList;
import java.util.List;

import com.miratra.svngitkit.core.internal.ChangedPaths;
import com.miratra.svngitkit.core.internal.RevisionEntry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One step of a RepositoryFetcher run: the log entries fetched together, their combined changes,
 * the last revision of the step and the revision just before it (-1 when there is none, or when
 * an entry changes the fetch root), and the range of revisions whose copy sources could not be
 * resolved. reportable says whether the update of the step may send copy-from arguments.
 */
class BatchResult {

	final long lastRevision;
	final ChangedPaths changes;
	final long pendingRevision;
	@Nullable
	final RevisionRange range;
	private final List<RevisionEntry> entries;
	/**
	 * Not final because discard turns it off after the step's update fails.
	 */
	boolean reportable;

	BatchResult(@NotNull RepositoryFetcher fetcher, boolean reportable, long lastRevision, @NotNull ChangedPaths changes,
	            @NotNull List<RevisionEntry> entries, long pendingRevision, @Nullable RevisionRange range) {
		this.reportable = reportable;
		this.lastRevision = lastRevision;
		this.changes = changes;
		// A copy, so later changes to the caller's list never reach this step, and discard clears
		// only this copy.
		this.entries = new ArrayList<RevisionEntry>(entries);
		this.pendingRevision = pendingRevision;
		this.range = range;
	}

	/**
	 * Drops the entries of a step whose update failed: the step is fetched again from the log.
	 */
	void discard() {
		entries.clear();
		reportable = false;
	}
}
