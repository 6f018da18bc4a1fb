// Stands in for the org.tmatesoft.svn library: one credential of a kind (user name, password, SSH, SSL) for a URL.
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNURL;

public class SVNAuthentication {

    private final String kind;
    private final String userName;
    private final boolean storageAllowed;
    private final SVNURL url;
    /**
     * Kept but, unlike the library's class, never exposed: there is no isPartial getter.
     */
    private final boolean partial;

    protected SVNAuthentication(String kind, String userName, boolean storageAllowed, SVNURL url, boolean partial) {
        this.kind = kind;
        this.userName = userName;
        this.storageAllowed = storageAllowed;
        this.url = url;
        this.partial = partial;
    }

    public String getKind() {
        return kind;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isStorageAllowed() {
        return storageAllowed;
    }

    public SVNURL getURL() {
        return url;
    }

}
