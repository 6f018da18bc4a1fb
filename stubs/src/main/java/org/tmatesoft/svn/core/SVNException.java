// Stands in for the org.tmatesoft.svn library: the exception carrying an SVNErrorMessage.
package org.tmatesoft.svn.core;

public class SVNException extends Exception {

    private final SVNErrorMessage errorMessage;

    public SVNException(SVNErrorMessage errorMessage) {
        this(errorMessage, errorMessage == null ? null : errorMessage.getCause());
    }

    public SVNException(SVNErrorMessage errorMessage, Throwable cause) {
        super(cause);
        this.errorMessage = errorMessage == null ? SVNErrorMessage.create(SVNErrorCode.UNKNOWN) : errorMessage;
    }

    public SVNErrorMessage getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getMessage() {
        return errorMessage.getFullMessage();
    }
}
