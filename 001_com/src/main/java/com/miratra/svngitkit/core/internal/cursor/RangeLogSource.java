/*
 * Supplies raw log entries for a fixed revision range. It opens a repository session, resolves the
 * latest revision, and returns a PagedLogIterator capped at the smaller of that revision and
 * toRevision. Example: toRevision 1000 against a repository at 500 pages only up to 500.
 */
package com.miratra.svngitkit.core.internal.cursor;

import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.fetch.RepositoryTarget;
import com.miratra.svngitkit.core.internal.SvnConnector;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.io.SVNRepository;

public class RangeLogSource implements LogSource<SVNLogEntry> {

    private final SvnConnector connector;
    private final long fromRevision;
    private final long toRevision;
    private final long limit;
    private final RepositoryTarget location;

    /**
     * -1 means unknown; the first iterate call replaces it with the server's head revision and
     * later calls reuse that value.
     */
    private long latestRevision;

    public RangeLogSource(
            final SvnConnector connector,
            final long fromRevision,
            final long toRevision,
            final long limit,
            final RepositoryTarget location,
            final long latestRevision) {
        this.connector = connector;
        this.fromRevision = fromRevision;
        this.toRevision = toRevision;
        this.limit = limit;
        this.location = location;
        this.latestRevision = latestRevision;
    }

    @Override
    public EntryIterator<SVNLogEntry> iterate() throws GitKitException {
        final long resolvedLatestRevision;
        try {
            // Failures opening the session or reading the head revision are rethrown as
            // GitKitException; this session serves only the lookup, as the paged iterator's
            // fetcher opens its own.
            final SVNRepository repository = connector.createRepository(location.getLocation(), true);
            resolvedLatestRevision = resolveLatestRevision(repository);
        } catch (final SVNException svnException) {
            throw GitKitException.wrap(svnException);
        }

        return new PagedLogIterator(
                connector,
                fromRevision,
                Math.min(resolvedLatestRevision, toRevision),
                limit,
                location
        );
    }

    private long resolveLatestRevision(final SVNRepository repository) throws SVNException {
        if (latestRevision == -1L) {
            latestRevision = repository.getLatestRevision();
        }
        return latestRevision;
    }
}
