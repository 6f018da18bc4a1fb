/*
 * Extends SVNKit's default authentication manager for one fixed user name, storing credentials on
 * disk under an "auth" subfolder of a given directory. Its provider names each stored file after a
 * checksum of the realm and user, and trims realms to their bracketed location part. As a result,
 * the realms that savePassword builds from a URL have the same form as trimmed server realms.
 */
package org.tmatesoft.translator.auth;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNPersistentAuthenticationProvider;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class PersistentAuthenticationManager extends DefaultSVNAuthenticationManager {

    private final String userName;
    private final DefaultSVNPersistentAuthenticationProvider persistentProvider;

    public PersistentAuthenticationManager(File persistentAuthDir, String userName) {
        // Passes true to allow storing credentials, along with a null password; credentials are
        // then served by the provider installed below.
        super(persistentAuthDir, true, userName, null);
        this.userName = userName;
        persistentProvider = new DefaultSVNPersistentAuthenticationProvider(
            new File(persistentAuthDir, "auth"), userName,
            createAuthenticationStorageOptions(),
            getDefaultOptions(),
            getHostOptionsProvider()
        ) {
            protected String getAuthFileName(String realm) {
                // Including the user name keeps different users of the same realm in separate
                // files.
                return SVNFileUtil.computeChecksum(realm + ":" + userName);
            }

            // Keeps only the leading "<protocol://host:port>" part of the realm.
            protected String preprocessRealm(String realm) {
                if (realm.startsWith("<")) {
                    int i = realm.indexOf('>');
                    if (i >= 0) {
                        realm = realm.substring(0, i + 1);
                    }
                }
                return realm;
            }
        };
        setAuthenticationProvider(persistentProvider);
    }

    public void savePassword(String password, SVNURL url) throws SVNException {
        if (url == null || "file".equals(url.getProtocol())) {
            return;
        }

        SVNAuthentication auth = new SVNPasswordAuthentication(userName, password, true, url, false);
        String realm = realmFor(url);
        persistentProvider.saveAuthentication(auth, "svn.simple", realm);
    }

    public ISVNAuthenticationStorageOptions createAuthenticationStorageOptions() {
        // Each method calls getAuthenticationStorageOptions() every time, so the options in effect
        // at call time apply; with DEFAULT options, SSL passphrase support is taken from this
        // manager.
        return new ISVNAuthenticationStorageOptions() {
            public boolean isNonInteractive() {
                return getAuthenticationStorageOptions().isNonInteractive();
            }

            public ISVNAuthStoreHandler getAuthStoreHandler() {
                return getAuthenticationStorageOptions().getAuthStoreHandler();
            }

            public boolean isSSLPassphrasePromptSupported() {
                if (getAuthenticationStorageOptions() == DEFAULT) {
                    return PersistentAuthenticationManager.this.isSSLPassphrasePromtSupported();
                }
                return getAuthenticationStorageOptions().isSSLPassphrasePromptSupported();
            }

            public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
                return getAuthenticationStorageOptions().getGnomeKeyringPasswordProvider();
            }
        };
    }

    private String realmFor(SVNURL url) {
        return "<" + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + ">";
    }
}
