// Stands in for the org.tmatesoft.svn library: holds the error of a server certificate that is not trusted.
package org.tmatesoft.svn.core.internal.util;

import java.security.cert.CertificateException;

public final class SVNSSLUtil {

    private SVNSSLUtil() {
    }

    /** Thrown by a trust manager when the server's certificate is refused. */
    public static class CertificateNotTrustedException extends CertificateException {

        public CertificateNotTrustedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
