package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.jetbrains.annotations.NotNull;

/**
 * Never returns null. A missing commit is expressed through the returned OptionalChange.
 */
public interface CommitLookup {
	@NotNull
	OptionalChange findCommit(@NotNull CommitId id);

	/**
	 * findCommit under the name its callers use.
	 */
	@NotNull
	default OptionalChange getEntry(@NotNull CommitId id) {
		return findCommit(id);
	}
}
