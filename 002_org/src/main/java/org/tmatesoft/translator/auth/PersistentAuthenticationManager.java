/*
 * Extends the SVN default authentication manager so that credentials for one user name persist
 * under an "auth" folder of the configuration directory. This goes through a
 * UrlRealmAuthenticationProvider installed as its provider. storePassword writes a password for a
 * URL's server, keyed by a realm built from the protocol, host and port.
 */
package org.tmatesoft.translator.auth;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNPersistentAuthenticationProvider;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;

public class PersistentAuthenticationManager extends DefaultSVNAuthenticationManager {

    private final String userName;
    private final DefaultSVNPersistentAuthenticationProvider persistentProvider;

    public PersistentAuthenticationManager(File configDirectory, String userName) {
        super(configDirectory, true, userName, null);

        this.userName = userName;
        this.persistentProvider = new UrlRealmAuthenticationProvider(
                this,
                new File(configDirectory, "auth"),
                userName,
                createAuthenticationStorageOptions(),
                getDefaultOptions(),
                getHostOptionsProvider(),
                userName);

        // Installs the URL-realm provider so reads go through it, as well as the saves made by
        // storePassword.
        setAuthenticationProvider(persistentProvider);
    }

    public void storePassword(String password, SVNURL url) throws SVNException {
        // Local file URLs and a null URL store nothing.
        if (url == null || "file".equals(url.getProtocol())) {
            return;
        }

        final SVNPasswordAuthentication authentication = new SVNPasswordAuthentication(userName, password, true, url, false);
        final String realm = buildRealm(url);

        persistentProvider.saveAuthentication(authentication, ISVNAuthenticationManager.PASSWORD, realm);
    }

    public ISVNAuthenticationStorageOptions createAuthenticationStorageOptions() {
        return new DelegatingStorageOptions(this);
    }

    private String buildRealm(SVNURL url) {
        return "<" + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + ">";
    }
}
