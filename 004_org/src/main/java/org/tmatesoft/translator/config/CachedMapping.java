/*
 * Pairs a resolver with the authors-file modification time it was loaded at. isStale is true for a
 * recorded time of 0 or when the owner's file now reports a different time, as after an edit or
 * deletion.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

/**
 * A snapshot authors mapper delegate, perhaps reloaded.
 */
class CachedMapping {

	final IdentityResolver mapping;

	private final long loadedAt;

	/* package */ final CachedAuthorsMapper owner;

	/* package */ CachedMapping(CachedAuthorsMapper owner, IdentityResolver mapping, long timestamp) {
		this.owner = owner;
		this.mapping = mapping;
		this.loadedAt = timestamp;
	}

	/* package */ final boolean isStale() {
		return ((loadedAt == 0) || owner.authorsFile.lastModified() != loadedAt);

	}
}
