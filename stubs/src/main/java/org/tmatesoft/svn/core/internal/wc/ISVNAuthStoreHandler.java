// Stands in for the org.tmatesoft.svn library: decides whether a password or passphrase may be stored as plain text.
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.auth.SVNAuthentication;

public interface ISVNAuthStoreHandler {

    boolean canStorePlainTextPasswords(String realm, SVNAuthentication authentication);

    boolean canStorePlainTextPassphrases(String realm, SVNAuthentication authentication);
}
