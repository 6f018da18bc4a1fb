/*
 * Collects author entries, a fallback resolver and the strict flag, then hands them to AuthorMap.
 * Entries keep the order they are added in, and AuthorMap searches in that order, so an earlier
 * entry wins when entries overlap. Strict defaults to false and the fallback to null.
 */
package com.miratra.svngitkit.core.internal.authors;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuthorMapBuilder {

	private final List<AuthorEntry> entries = new ArrayList<AuthorEntry>();
	private IdentityResolver fallback = null;
	private boolean strict;

	@NotNull
	public AuthorMapBuilder setFallback(@Nullable IdentityResolver fallback) {
		this.fallback = fallback;
		return this;
	}

	public AuthorMapBuilder setStrict(boolean strict) {
		this.strict = strict;
		return this;
	}

	@NotNull
	public AuthorMapBuilder addEntry(@NotNull String svnName, @NotNull String gitName, @NotNull String email) {
		AuthorEntry entry = new AuthorEntry(svnName, gitName, email);
		entries.add(entry);
		return this;
	}

	@NotNull
	public AuthorMap build() {
		// The map receives this builder's entry list itself. The constructor shown does not copy
		// it.
		return new AuthorMap(entries, fallback, strict);
	}

}
