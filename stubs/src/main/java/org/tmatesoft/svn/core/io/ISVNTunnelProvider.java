// Stands in for the org.tmatesoft.svn library: gives the connection for svn+NAME:// URLs.
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.svn.ISVNConnector;

public interface ISVNTunnelProvider {

    /** The connector for the URL's tunnel, or null when Subversion's own configured tunnel applies. */
    ISVNConnector createTunnelConnector(SVNURL url);
}
