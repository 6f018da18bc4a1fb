/*
 * Hands out one shared SVN authentication manager for every id, including null, and resolves no
 * user name.
 */
package org.tmatesoft.translator.auth;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class DefaultAuthenticationManagerFactory implements AuthProvider {

    private final ISVNAuthenticationManager manager;

    public static DefaultAuthenticationManagerFactory createDefault() {
        // Builds the library's default manager over the default configuration directory, with no
        // user name or password and with credential storing turned off.
        return new DefaultAuthenticationManagerFactory(
                SVNWCUtil.createDefaultAuthenticationManager(
                        SVNWCUtil.getDefaultConfigurationDirectory(), null, (char[]) null, false));
    }

    public DefaultAuthenticationManagerFactory(ISVNAuthenticationManager manager) {
        this.manager = manager;
    }

    @Override
    public ISVNAuthenticationManager getAuthManager(String id) {
        return manager;
    }

    @Override
    public String resolveName(RepositoryLocation context) {
        // No user name is resolved for any location.
        return null;
    }
}
