// Stands in for the org.tmatesoft.svn library: describes the state an update starts from.
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

public interface ISVNReporter {

    void setPath(String path, String lockToken, long revision, SVNDepth depth, boolean startEmpty) throws SVNException;

    void deletePath(String path) throws SVNException;

    void linkPath(SVNURL url, String path, String lockToken, long revision, SVNDepth depth, boolean startEmpty) throws SVNException;

    void finishReport() throws SVNException;

    void abortReport() throws SVNException;
}
