// Stands in for the org.tmatesoft.svn library: the exception of failed authentication.
package org.tmatesoft.svn.core;

public class SVNAuthenticationException extends SVNException {

    public SVNAuthenticationException(SVNErrorMessage errorMessage) {
        super(errorMessage);
    }

    public SVNAuthenticationException(SVNErrorMessage errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }
}
