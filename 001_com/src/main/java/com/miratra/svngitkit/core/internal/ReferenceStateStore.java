/*
 * Reads and writes a Scope in a Git config store, addressed by section and optional subsection,
 * and reports whether a scope counts as changed.
 */
package com.miratra.svngitkit.core.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ReferenceStateStore {
	boolean isChanged(@NotNull Scope target);

	@Nullable
	Scope readState(@NotNull GitSvnRepository repository, @NotNull GitConfigStore store, @NotNull String section, @Nullable String subsection);

	void writeState(@NotNull GitSvnRepository repository, @NotNull GitConfigStore store, @NotNull String section, @Nullable String subsection, @NotNull Scope target);
}
