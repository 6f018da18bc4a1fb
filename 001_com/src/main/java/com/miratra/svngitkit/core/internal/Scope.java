/*
 * Describes a target location, optional old and new locations, and whether the target is deleted.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Scope {
	@NotNull
	RepositoryLocation getTarget();

	@Nullable
	RepositoryLocation getOldTarget();

	@Nullable
	RepositoryLocation getNewTarget();

	boolean isDeleted();
}
