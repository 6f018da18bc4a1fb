/*
 * Wraps a log handler so that only entries touching at least one location selected by a LogQuery
 * are forwarded. The query decides the match through findMatchingBranches.
 */
package org.tmatesoft.translator.chook;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.util.SVNLogType;

class FilteringLogHandler implements ISVNLogEntryHandler {
    private final ISVNLogEntryHandler delegate;
    final LogQuery query;

    public FilteringLogHandler(LogQuery query, @NotNull ISVNLogEntryHandler delegate) {
        this.query = query;
        this.delegate = delegate;
    }

    @Override
    public void handleLogEntry(SVNLogEntry svnLogEntry) throws SVNException {
        // Null entries are dropped silently.
        if (svnLogEntry == null) {
            return;
        }
        try {
            Set<org.tmatesoft.translator.config.LocationOptions> refNames = query.findMatchingBranches(svnLogEntry);
            // An empty result means the revision touched none of the query's paths, so the
            // delegate never sees it.
            if (!refNames.isEmpty()) {
                delegate.handleLogEntry(svnLogEntry);
            }
        } catch (org.tmatesoft.translator.util.TranslatorException ex) {
            // SVNErrorManager.error throws an SVNException, which turns the translator error into
            // the exception type this interface declares. An IllegalArgumentException raised for
            // an entry without changed paths is not caught here.
            SVNErrorMessage msg = SVNErrorMessage.create(SVNErrorCode.UNKNOWN, ex);
            SVNErrorManager.error(msg, ex, SVNLogType.FSFS);
        }
    }
}
