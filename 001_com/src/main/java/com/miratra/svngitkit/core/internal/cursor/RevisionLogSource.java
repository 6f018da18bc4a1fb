/*
 * Converts a raw SVN log source into a pushback-capable stream of RevisionEntry objects. Each
 * openBuffered call starts a fresh iteration of the wrapped source and passes it through
 * LogEntryConverter. The result is wrapped in a StackPushbackIterator.
 */
package com.miratra.svngitkit.core.internal.cursor;

import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.RevisionEntry;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import org.tmatesoft.svn.core.SVNLogEntry;

public class RevisionLogSource implements BufferedLogSource<RevisionEntry> {

    private final LogSource<SVNLogEntry> source;

    private final String path;
    private final long fromRevision;
    private final RepositoryLocation repositoryUrl;
    private final String emailDomain;
    private final IdentityResolver options;
    private final boolean trackLatest;

    public RevisionLogSource(
            final LogSource<SVNLogEntry> source,
            final String path,
            final long fromRevision,
            final RepositoryLocation repositoryUrl,
            final String emailDomain,
            final IdentityResolver options,
            final boolean trackLatest
    ) {
        this.source = source;
        this.path = path;
        this.fromRevision = fromRevision;
        this.repositoryUrl = repositoryUrl;
        this.emailDomain = emailDomain;
        this.options = options;
        this.trackLatest = trackLatest;
    }

    @Override
    public PushbackIterator<RevisionEntry> openBuffered() throws GitKitException {
        // fromRevision is handed to the converter as its starting latest revision, so copies from
        // before it count as external; source.iterate may contact the server, and its failure
        // propagates.
        final LogEntryConverter iterator = new LogEntryConverter(source.iterate(), path, fromRevision, repositoryUrl, emailDomain, options, trackLatest);
        return new StackPushbackIterator<>(iterator);
    }
}
