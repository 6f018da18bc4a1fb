/*
 * Gathers entries in insertion order, which sets their lookup priority, plus an optional fallback,
 * then creates an AuthorMapping. build hands over the same list, so entries added afterwards
 * appear in mappings already built.
 */
package com.miratra.svngitkit.core.internal.author;

import java.util.ArrayList;
import java.util.List;

public class AuthorMappingBuilder {

	private final List<AuthorEntry> entries;
	private AuthorResolver fallback;

	public AuthorMappingBuilder() {
		entries = new ArrayList<AuthorEntry>();
		fallback = null;
	}

	public AuthorMappingBuilder setFallback(AuthorResolver fallback) {
		this.fallback = fallback;
		return this;
	}

	public AuthorMappingBuilder addEntry(String canonicalName, String name, String email) {
		AuthorEntry entry = new AuthorEntry(canonicalName, name, email);
		entries.add(entry);
		return this;
	}

	public AuthorMapping build() {
		return new AuthorMapping(entries, fallback);
	}
}
