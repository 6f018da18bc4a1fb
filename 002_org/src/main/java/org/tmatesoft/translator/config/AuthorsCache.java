/*
 * Pairs an author mapper with the authors-file timestamp it was loaded at, so CachedAuthorsMapper
 * can tell when to reload.
 */
package org.tmatesoft.translator.config;

class AuthorsCache
{
    final com.miratra.svngitkit.core.internal.authors.IdentityResolver mapper;
    private final long lastModified;
    final CachedAuthorsMapper owner;

    AuthorsCache(final CachedAuthorsMapper owner, final com.miratra.svngitkit.core.internal.authors.IdentityResolver mapper, final long lastModified)
    {
        this.owner = owner;
        this.mapper = mapper;
        this.lastModified = lastModified;
    }

    final boolean isStale()
    {
        // Zero marks the seed cache that was never loaded; File.lastModified also returns 0 for a
        // missing file, so a cache holding 0 is always stale.
        if (this.lastModified == 0L)
        {
            return true;
        }
        else
        {
            return this.owner.authorsFile.lastModified() != this.lastModified;
        }
    }
}
