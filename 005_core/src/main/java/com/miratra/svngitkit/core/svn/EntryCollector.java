/*
 * Log entry handler that appends each SVN log entry it receives, in delivery order, to the
 * caller-owned list given at construction.
 */
package com.miratra.svngitkit.core.svn;

import java.util.List;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;

final class EntryCollector implements ISVNLogEntryHandler {
    final List entries;

    EntryCollector(List entries) {
        this.entries = entries;
    }

    public void handleLogEntry(SVNLogEntry svnLogEntry) {
        this.entries.add(svnLogEntry);
    }
}
