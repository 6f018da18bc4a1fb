package org.tmatesoft.translator.hook2;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * Passes on only the log entries that touch a location the query watches.
 */
public class FilteringLogEntryHandler implements ISVNLogEntryHandler {

    @NotNull
    private final RepositoryLogQuery query;
    @NotNull
    private final ISVNLogEntryHandler handler;

    public FilteringLogEntryHandler(@NotNull RepositoryLogQuery query, @NotNull ISVNLogEntryHandler handler) {
        this.query = query;
        this.handler = handler;
    }

    @Override
    public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
        // findBindings runs for every entry; an entry matching no binding is dropped silently, and
        // one matching several bindings is still passed on exactly once.
        if (!query.findBindings(logEntry).isEmpty()) {
            handler.handleLogEntry(logEntry);
        }
    }
}
