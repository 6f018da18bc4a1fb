package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.a.e;

/**
 * A snapshot authors mapper delegate, perhaps reloaded.
 */
class CachedMapping {

	final e mapping;

	private final long loadedAt;

	/* package */ final CachedAuthorsMapper owner;

	/* package */ CachedMapping(CachedAuthorsMapper owner, e mapping, long timestamp) {
		this.owner = owner;
		this.mapping = mapping;
		this.loadedAt = timestamp;
	}

	/* package */ final boolean isStale() {
		return ((loadedAt == 0) || owner.authorsFile.lastModified() != loadedAt);

	}
}
