// Stands in for the org.tmatesoft.svn library: a user name alone (the author of a local commit).
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNURL;

public class SVNUserNameAuthentication extends SVNAuthentication {

    public SVNUserNameAuthentication(String userName, boolean storageAllowed, SVNURL url, boolean partial) {
        super(ISVNAuthenticationManager.USERNAME, userName, storageAllowed, url, partial);
    }
}
