package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RevisionNoteStore {
	/**
	 * Shared instance that keeps no notes.
	 */
	RevisionNoteStore NO_NOTES = new NoopRevisionNoteStore();

	/**
	 * Returns null when no commit is recorded for this binding and revision.
	 */
	@Nullable
	CommitId findNote(@NotNull BranchBinding binding, long revision);

	void putNote(@NotNull CommitId id, @NotNull BranchBinding binding, long revision);

	/**
	 * Every recorded note as (ref of its binding, revision, commit); none for a store that keeps
	 * none (004 chook.CommitMapping lists its fixed map so).
	 */
	@NotNull
	default java.util.List<com.miratra.svngitkit.core.fetch.RefTarget> listNotes() {
		return java.util.Collections.emptyList();
	}
}
