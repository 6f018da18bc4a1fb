// Stands in for the org.tmatesoft.svn library: the HTTP proxy to reach a repository through.
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNErrorMessage;

public interface ISVNProxyManager {

    String getProxyHost();

    int getProxyPort();

    String getProxyUserName();

    String getProxyPassword();

    void acknowledgeProxyContext(boolean accepted, SVNErrorMessage errorMessage);
}
