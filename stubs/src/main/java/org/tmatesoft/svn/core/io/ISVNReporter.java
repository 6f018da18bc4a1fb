// Stands in for the org.tmatesoft.svn library: describes the state an update starts from.
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;

/** Its methods declare no checked exception, as the parts call them; failures are thrown as SVNException all the same. */
public interface ISVNReporter {

    void setPath(String path, String lockToken, long revision, SVNDepth depth, boolean startEmpty);

    void deletePath(String path);

    void linkPath(SVNURL url, String path, String lockToken, long revision, SVNDepth depth, boolean startEmpty);

    void finishReport();

    void abortReport();
}
