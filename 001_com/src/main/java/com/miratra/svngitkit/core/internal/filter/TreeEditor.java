/*
 * Extends DeltaEditor with members that configure a tree-building editor: the revision entry, list
 * merger, pending commits, revision number, listeners, filters and message rewriter.
 * setIncremental is the only abstract method added. Every other member added here is a default
 * that forwards to another; apart from setFirstFetch and commit, they form pairs that call each
 * other, with extra aliases joining a pair. An implementation must override one method of each
 * pair it uses, or the call recurses until a StackOverflowError.
 */
package com.miratra.svngitkit.core.internal.filter;

import java.util.Collection;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.CommitMessageRewriter;
import com.miratra.svngitkit.core.fetch.RevisionMappingListener;
import com.miratra.svngitkit.core.internal.AtticRefFactory;
import com.miratra.svngitkit.core.internal.RevisionNoteStore;
import com.miratra.svngitkit.core.internal.RevisionEntry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delta editor that works with git tree nodes.
 */

public interface TreeEditor extends DeltaEditor {
	/**
	 * setEntry and setRepositoryView form a pair, and addEntry(RevisionEntry) joins it; that
	 * addEntry differs in parameters from DeltaEditor's addEntry, so the two do not clash.
	 */
	default void setEntry(RevisionEntry entry) {
		setRepositoryView(entry);
	}

	/**
	 * getCommit and getCurrentCommit call each other.
	 */
	default CommitId getCommit() {
		return getCurrentCommit();
	}

	/**
	 * setMerger pairs with setParentSelector, and getMerger pairs with getParentSelector.
	 */
	default void setMerger(ListMerger merger) {
		setParentSelector(merger);
	}

	default ListMerger getMerger() {
		return getParentSelector();
	}

	/**
	 * setFirstFetch passes its argument straight to this method, without negating it.
	 */
	void setIncremental(boolean incremental);

	/**
	 * setCommits and setPendingCommits call each other.
	 */
	default void setCommits(Collection<CommitId> commits) {
		setPendingCommits(commits);
	}

	/**
	 * setRevision pairs with setFetchRevision, and setPinnedRevision joins the pair.
	 */
	default void setRevision(final long revision) {
		setFetchRevision(revision);
	}

	/**
	 * setRevisionMappingListener pairs with setListener, and setRevisionFilter joins the pair.
	 */
	default void setRevisionMappingListener(@NotNull RevisionMappingListener listener) {
		setListener(listener);
	}

	/**
	 * setCommitFilter pairs with setCommitInfoFactory; setBranchFilter and setChangeListener join,
	 * and all four take an AtticRefFactory.
	 */
	default void setCommitFilter(AtticRefFactory filter) {
		setCommitInfoFactory(filter);
	}

	/**
	 * setRepositoryListener pairs with setDelegate, setLineEndings joins, and each accepts null.
	 */
	default void setRepositoryListener(@Nullable RepositoryListener repositoryListener) {
		setDelegate(repositoryListener);
	}

	/**
	 * setEntryFilter pairs with setMergeInfoPolicy, and setPathFilter and setFilter join the pair.
	 */
	default void setEntryFilter(EntryFilter filter) {
		setMergeInfoPolicy(filter);
	}

	/**
	 * setFetchListener pairs with setCopyTracker, and setIgnoreRules and setMetadataProvider join
	 * the pair.
	 */
	default void setFetchListener(RevisionNoteStore listener) {
		setCopyTracker(listener);
	}

	/**
	 * setCommitMessageRewriter pairs with setCommitMessages, and setFetchOptions and
	 * setMessageRewriter join the pair.
	 */
	default void setCommitMessageRewriter(@NotNull CommitMessageRewriter commitMessageRewriter) {
		setCommitMessages(commitMessageRewriter);
	}

	// The steps above under the names of the editors that implement or call this one
	// (CommitEditor, ChangeSetEditor, RepositoryFetcher): an implementer gives one name of each
	// pair, the defaults pass the call round to it.

	default void setRepositoryView(RevisionEntry entry) {
		setEntry(entry);
	}

	default void addEntry(RevisionEntry entry) {
		setEntry(entry);
	}

	default CommitId getCurrentCommit() {
		return getCommit();
	}

	default void setParentSelector(ListMerger merger) {
		setMerger(merger);
	}

	default ListMerger getParentSelector() {
		return getMerger();
	}

	default void setFirstFetch(boolean incremental) {
		setIncremental(incremental);
	}

	default void setPendingCommits(Collection<CommitId> commits) {
		setCommits(commits);
	}

	default void setFetchRevision(final long revision) {
		setRevision(revision);
	}

	default void setPinnedRevision(final long revision) {
		setRevision(revision);
	}

	default void setListener(@NotNull RevisionMappingListener listener) {
		setRevisionMappingListener(listener);
	}

	default void setRevisionFilter(@NotNull RevisionMappingListener listener) {
		setRevisionMappingListener(listener);
	}

	default void setCommitInfoFactory(AtticRefFactory filter) {
		setCommitFilter(filter);
	}

	default void setBranchFilter(AtticRefFactory filter) {
		setCommitFilter(filter);
	}

	default void setChangeListener(AtticRefFactory filter) {
		setCommitFilter(filter);
	}

	default void setDelegate(@Nullable RepositoryListener repositoryListener) {
		setRepositoryListener(repositoryListener);
	}

	default void setLineEndings(@Nullable RepositoryListener repositoryListener) {
		setRepositoryListener(repositoryListener);
	}

	default void setMergeInfoPolicy(EntryFilter filter) {
		setEntryFilter(filter);
	}

	default void setPathFilter(EntryFilter filter) {
		setEntryFilter(filter);
	}

	default void setFilter(EntryFilter filter) {
		setEntryFilter(filter);
	}

	default void setCopyTracker(RevisionNoteStore listener) {
		setFetchListener(listener);
	}

	default void setIgnoreRules(RevisionNoteStore listener) {
		setFetchListener(listener);
	}

	default void setMetadataProvider(RevisionNoteStore listener) {
		setFetchListener(listener);
	}

	default void setCommitMessages(@NotNull CommitMessageRewriter commitMessageRewriter) {
		setCommitMessageRewriter(commitMessageRewriter);
	}

	default void setFetchOptions(@NotNull CommitMessageRewriter commitMessageRewriter) {
		setCommitMessageRewriter(commitMessageRewriter);
	}

	default void setMessageRewriter(@NotNull CommitMessageRewriter commitMessageRewriter) {
		setCommitMessageRewriter(commitMessageRewriter);
	}

	/**
	 * Does the same as DeltaEditor's default: commit runs start.
	 */
	default void commit() {
		start();
	}
}
