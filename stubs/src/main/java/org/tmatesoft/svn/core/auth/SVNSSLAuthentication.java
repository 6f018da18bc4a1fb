// Stands in for the org.tmatesoft.svn library: an SSL client certificate file with its passphrase.
package org.tmatesoft.svn.core.auth;

import java.io.File;

import org.tmatesoft.svn.core.SVNURL;

public class SVNSSLAuthentication extends SVNAuthentication {

    private final File certificateFile;
    private final String password;

    public SVNSSLAuthentication(File certificateFile, String password, boolean storageAllowed, SVNURL url, boolean partial) {
        super(ISVNAuthenticationManager.SSL, null, storageAllowed, url, partial);
        this.certificateFile = certificateFile;
        this.password = password;
    }

    public File getCertificateFile() {
        return certificateFile;
    }

    public String getPassword() {
        return password;
    }

    /** The kind of client certificate: a certificate file (the only kind the stand-in has). */
    public String getSSLKind() {
        return "SSL";
    }

    /** The alias of the certificate in a key store; a certificate file has none. */
    public String getAlias() {
        return null;
    }
}
