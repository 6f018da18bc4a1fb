// Stands in for the org.tmatesoft.svn library: makes the report an update starts from.
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNException;

public interface ISVNReporterBaton {

    void report(ISVNReporter reporter) throws SVNException;
}
