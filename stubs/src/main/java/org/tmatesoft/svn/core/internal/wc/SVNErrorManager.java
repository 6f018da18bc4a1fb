// Stands in for the org.tmatesoft.svn library: logs an error message and throws it as an SVNException.
package org.tmatesoft.svn.core.internal.wc;

import java.util.logging.Level;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

public final class SVNErrorManager {

    private SVNErrorManager() {
    }

    public static void error(SVNErrorMessage err, SVNLogType logType) throws SVNException {
        error(err, err == null ? null : err.getCause(), logType);
    }

    /** Always throws: SVNCancelException for CANCELLED, SVNAuthenticationException for authentication codes. */
    public static void error(SVNErrorMessage err, Throwable cause, SVNLogType logType) throws SVNException {
        if (err == null) {
            err = SVNErrorMessage.create(SVNErrorCode.UNKNOWN);
        }
        SVNDebugLog.getDefaultLog().log(logType, err.getFullMessage(), Level.FINE);
        SVNErrorCode code = err.getErrorCode();
        if (code == SVNErrorCode.CANCELLED) {
            throw new SVNCancelException(err, cause);
        }
        if (code.isAuthentication()) {
            throw new SVNAuthenticationException(err, cause);
        }
        throw new SVNException(err, cause);
    }

    public static void assertionFailure(boolean condition, String message, SVNLogType logType) throws SVNException {
        if (!condition) {
            error(SVNErrorMessage.create(SVNErrorCode.ASSERTION_FAIL, message == null ? "" : message), logType);
        }
    }
}
