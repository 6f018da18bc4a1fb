// Stands in for the org.tmatesoft.svn library: a user name with its password.
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNURL;

public class SVNPasswordAuthentication extends SVNAuthentication {

    private final String password;

    public SVNPasswordAuthentication(String userName, String password, boolean storageAllowed, SVNURL url, boolean partial) {
        super(ISVNAuthenticationManager.PASSWORD, userName, storageAllowed, url, partial);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
