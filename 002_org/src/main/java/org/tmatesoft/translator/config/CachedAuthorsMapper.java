/*
 * Answers author lookups through a mapper that is rebuilt from an authors file whenever the file's
 * modification time no longer matches the one recorded at load. The current AuthorsCache lives in
 * an AtomicReference. Each lookup checks that cache, reloads it when stale, then delegates to the
 * cached mapper. A failed load keeps the previous cache.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.log.Log;

public class CachedAuthorsMapper implements com.miratra.svngitkit.core.internal.a.e
{
    final File authorsFile;
    private final String repositoryPath;
    private final com.miratra.svngitkit.core.internal.a.e delegate;
    private final AtomicReference cache;

    public CachedAuthorsMapper(final File authorsFile, final String repositoryPath, final com.miratra.svngitkit.core.internal.a.e delegate)
    {
        this.authorsFile = authorsFile;
        this.repositoryPath = repositoryPath;
        this.delegate = delegate;
        // The seed wraps the delegate with time 0, so if the first load fails, lookups still reach
        // the delegate and every later lookup retries the load.
        this.cache = new AtomicReference(this.reload(new AuthorsCache(this, delegate, 0L)));
    }

    @Override
    public String a(final PersonIdent personIdent)
    {
        final AuthorsCache cache = this.currentCache();

        Log.getInstance().logFormatted("Fetching short name for '%s' from '%s'", personIdent, this.authorsFile);

        return cache.mapper.a(personIdent);
    }

    @Override
    public PersonIdent a(final String name, final String email, final Date date)
    {
        final AuthorsCache cache = this.currentCache();

        return cache.mapper.a(name, email, date);
    }

    private AuthorsCache currentCache()
    {
        // Get, staleness check and set are separate steps, so concurrent callers may each reload;
        // whichever sets last stays current.
        AuthorsCache cache = (AuthorsCache)this.cache.get();
        if (cache.isStale())
        {
            cache = this.reload(cache);
            this.cache.set(cache);
        }

        return cache;
    }

    private AuthorsCache reload(final AuthorsCache oldCache)
    {
        try
        {
            // The timestamp is taken before loading, so an edit made during the load leaves a
            // mismatch and causes another reload on the next lookup.
            final long lastModified = this.authorsFile.lastModified();
            final com.miratra.svngitkit.core.internal.a.a authors = com.miratra.svngitkit.core.internal.a.d.a(this.authorsFile, this.delegate, this.repositoryPath);

            return new AuthorsCache(this, authors, lastModified);
        }
        catch (final com.miratra.svngitkit.core.a.i e)
        {
            // A missing file is not logged, but other load failures are. Either way the old cache
            // is returned, and a seed kept this way stays stale.
            if (!(e.getCause() instanceof FileNotFoundException))
            {
                Log.getInstance().logFormatted(e, "Failed to load authors file at '%s'", this.authorsFile);
            }

            return oldCache;
        }
    }
}
