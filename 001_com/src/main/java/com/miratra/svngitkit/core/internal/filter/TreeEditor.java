package com.miratra.svngitkit.core.internal.filter;

import java.util.Collection;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.CommitMessageRewriter;
import com.miratra.svngitkit.core.fetch.RevisionMappingListener;
import com.miratra.svngitkit.core.internal.CommitFilter;
import com.miratra.svngitkit.core.internal.FetchListener;
import com.miratra.svngitkit.core.internal.RevisionEntry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delta editor that works with git tree nodes.
 */

public interface TreeEditor extends DeltaEditor {
	/**
	 * Sets the revision entry the editor works on.
	 */
	void setEntry(RevisionEntry entry);

	CommitId getCommit();

	/**
	 * Chooses how the node, the copy source and the children are combined into one list.
	 */
	void setMerger(ListMerger merger);

	ListMerger getMerger();

	void setIncremental(boolean incremental);

	void setCommits(Collection<CommitId> commits);

	void setRevision(final long revision);

	void setRevisionMappingListener(
			@NotNull RevisionMappingListener listener);

	void setCommitFilter(CommitFilter filter);

	/**
	 * The listener may be null.
	 */
	void setRepositoryListener(@Nullable RepositoryListener repositoryListener);

	void setEntryFilter(EntryFilter filter);

	void setFetchListener(FetchListener listener);

	void setCommitMessageRewriter(@NotNull CommitMessageRewriter commitMessageRewriter);
}
