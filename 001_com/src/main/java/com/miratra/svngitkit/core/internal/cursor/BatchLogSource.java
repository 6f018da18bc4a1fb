/*
 * Assembles the two-layer log pipeline in one constructor: a RangeLogSource pages raw server log
 * entries for fromRevision..toRevision, and a RevisionLogSource wraps it to turn them into
 * RevisionEntry objects relative to path.
 */
package com.miratra.svngitkit.core.internal.cursor;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.RepositoryTarget;
import com.miratra.svngitkit.core.internal.SvnConnector;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

public class BatchLogSource extends RevisionLogSource {

    public static final int DEFAULT_BATCH_SIZE = 100;

    public BatchLogSource(
            final SvnConnector connector,
            final long fromRevision,
            final long toRevision,
            final RepositoryTarget target,
            final RepositoryLocation repositoryUrl,
            final String emailDomain,
            final String path,
            final long startRevision,
            final long latestRevision,
            final IdentityResolver options,
            final boolean trackLatest,
            final int limit
    ) {
        // startRevision becomes the converter's starting latest revision for copy-source checks,
        // while latestRevision goes to the range source, where -1 means ask the server.
        super(
                new RangeLogSource(connector, fromRevision, toRevision, limit, target, latestRevision),
                path,
                startRevision,
                repositoryUrl,
                emailDomain,
                options,
                trackLatest
        );
    }
}
