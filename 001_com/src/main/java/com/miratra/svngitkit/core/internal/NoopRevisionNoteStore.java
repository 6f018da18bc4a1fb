/*
 * Stores nothing. putNote discards its arguments, and findNote always returns null, so every
 * lookup misses even right after a put.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class NoopRevisionNoteStore implements RevisionNoteStore {
	@Override
	@Nullable
	public CommitId findNote(@NotNull BranchBinding binding, long revision) {
		return null;
	}

	@Override
	public void putNote(@NotNull CommitId id, @NotNull BranchBinding binding, long revision) {
	}
}
