package org.tmatesoft.translator.auth;

import com.miratra.svngitkit.core.repository.RepositoryContext;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class DefaultAuthenticationManagerFactory implements AuthenticationManagerFactory {

    private final ISVNAuthenticationManager manager;

    public static DefaultAuthenticationManagerFactory createDefault() {
        // Uses the default configuration directory, with no user name or password and storage of
        // credentials turned off.
        return new DefaultAuthenticationManagerFactory(
                SVNWCUtil.createDefaultAuthenticationManager(
                        SVNWCUtil.getDefaultConfigurationDirectory(), null, (char[]) null, false));
    }

    public DefaultAuthenticationManagerFactory(ISVNAuthenticationManager manager) {
        this.manager = manager;
    }

    @Override
    public ISVNAuthenticationManager getAuthenticationManager(String id) {
        // The same shared manager for every id, including null.
        return manager;
    }

    @Override
    public String getUserName(RepositoryContext context) {
        // No user name is imposed, whatever the context.
        return null;
    }
}
