// Stands in for the org.tmatesoft.svn library: receives the entries of a directory listing, one by one.
package org.tmatesoft.svn.core;

public interface ISVNDirEntryHandler {

    void handleDirEntry(SVNDirEntry dirEntry) throws SVNException;
}
