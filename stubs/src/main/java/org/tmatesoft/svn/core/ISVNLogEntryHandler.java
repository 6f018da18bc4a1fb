// Stands in for the org.tmatesoft.svn library: receives the entries of a log call, one by one.
package org.tmatesoft.svn.core;

public interface ISVNLogEntryHandler {

    void handleLogEntry(SVNLogEntry logEntry) throws SVNException;
}
