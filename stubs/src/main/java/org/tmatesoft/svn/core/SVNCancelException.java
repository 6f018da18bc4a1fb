// Stands in for the org.tmatesoft.svn library: the exception of a cancelled operation.
package org.tmatesoft.svn.core;

public class SVNCancelException extends SVNException {

    public SVNCancelException() {
        super(SVNErrorMessage.create(SVNErrorCode.CANCELLED));
    }

    public SVNCancelException(SVNErrorMessage errorMessage) {
        super(errorMessage);
    }

    public SVNCancelException(SVNErrorMessage errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }
}
