// Stands in for the org.tmatesoft.svn library: asks for (or looks up) credentials that a manager does not hold.
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNURL;

public interface ISVNAuthenticationProvider {

    /** Credentials of the kind for the realm, or null when there are none (the request is cancelled). */
    SVNAuthentication requestClientAuthentication(String kind, SVNURL url, String realm, SVNErrorMessage errorMessage,
                                                  SVNAuthentication previousAuth, boolean authMayBeStored);
}
