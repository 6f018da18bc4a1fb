/*
 * Log entry handler that adds an entry to a shared, caller-owned collection when the entry's
 * changed paths affect a given path. Matches accumulate across calls, and a delete can also empty
 * the collection of entries added earlier.
 */
package com.miratra.svngitkit.core.svn;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import com.miratra.svngitkit.core.internal.PathUtils;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;

final class PathMatchCollector implements ISVNLogEntryHandler {
    final String path;
    final Collection matches;

    PathMatchCollector(String path, Collection matches) {
        this.path = path;
        this.matches = matches;
    }

    /**
     * Entries with no changed paths are ignored. Each path loses its leading slash, and the first
     * path that equals the target or is nested with it in either direction decides the entry and
     * stops the scan.
     */
    public void handleLogEntry(SVNLogEntry svnLogEntry) {
        final Map changedPaths = svnLogEntry.getChangedPaths();

        if (changedPaths.size() == 0) {
            return;
        }

        final Iterator entries = changedPaths.entrySet().iterator();

        while (entries.hasNext()) {
            final Map.Entry changedPath = (Map.Entry) entries.next();
            String path = (String) changedPath.getKey();
            final SVNLogEntryPath entry = (SVNLogEntryPath) changedPath.getValue();

            if (path.startsWith("/")) {
                path = path.substring("/".length());
            }

            if (path.equals(this.path)) {
                this.matches.add(svnLogEntry);
                break;
            }

            // In this nesting direction only an add, replace or modify with a copy source is a
            // match, while a delete clears every match collected so far.
            if (PathUtils.isAncestorPath(this.path, path, true)) {
                if ((entry.getType() == 'A' || entry.getType() == 'R' || entry.getType() == 'M') && entry.getCopyPath() != null) {
                    this.matches.add(svnLogEntry);
                } else if (entry.getType() == 'D') {
                    this.matches.clear();
                }

                break;
            }

            if (PathUtils.isAncestorPath(path, this.path, true)) {
                this.matches.add(svnLogEntry);
                break;
            }
        }
    }
}
