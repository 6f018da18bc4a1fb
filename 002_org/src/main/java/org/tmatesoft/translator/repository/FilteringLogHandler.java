package org.tmatesoft.translator.repository;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.util.SVNLogType;
import org.tmatesoft.translator.util.TranslatorException;

/** Log handler that delegates only entries matching the query's path filters. */
class FilteringLogHandler implements ISVNLogEntryHandler {

    final LogQuery query;
    private final ISVNLogEntryHandler delegate;

    public FilteringLogHandler(LogQuery query, ISVNLogEntryHandler delegate) {
        this.query = query;
        this.delegate = delegate;
    }

    @Override
    public void handleLogEntry(SVNLogEntry entry) throws SVNException {
        if (entry == null) {
            return;
        }
        try {
            if (!query.matchingBindings(entry).isEmpty()) {
                delegate.handleLogEntry(entry);
            }
        } catch (TranslatorException e) {
            // SVNErrorManager.error throws an SVNException, which ends the log call. streamLog
            // then wraps it again as a TranslatorException.
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e), e, SVNLogType.FSFS);
        }
    }
}
