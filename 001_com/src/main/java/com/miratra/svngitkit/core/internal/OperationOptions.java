/*
 * Supplies what an operation works from. It picks one remote from candidates or none, maps a
 * remote to a repository location and an optional binding, and gives a revision.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OperationOptions {
	@Nullable
	RemoteInfo findLatest(@NotNull Collection<RemoteInfo> candidates);

	@NotNull
	RepositoryLocation getTree(@NotNull RemoteInfo remote);

	@Nullable
	BranchBinding getAuthor(@NotNull RemoteInfo remote);

	long getRevision();
}
