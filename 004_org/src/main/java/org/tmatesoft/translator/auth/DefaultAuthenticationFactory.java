/*
 * Wraps one SVNKit authentication manager, returns it for every realm and reports no realm name of
 * its own.
 */
package org.tmatesoft.translator.auth;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class DefaultAuthenticationFactory implements AuthProvider {

    private final ISVNAuthenticationManager manager;

    @NotNull
    public static DefaultAuthenticationFactory createDefault() {
        // Builds the manager from SVNKit's default configuration directory with no user name, no
        // password and credential storage turned off.
        return new DefaultAuthenticationFactory(
                SVNWCUtil.createDefaultAuthenticationManager(
                        SVNWCUtil.getDefaultConfigurationDirectory(),
                        null,
                        (char[]) null,
                        false
                )
        );
    }

    public DefaultAuthenticationFactory(@NotNull ISVNAuthenticationManager manager) {
        this.manager = manager;
    }

    @NotNull
    public ISVNAuthenticationManager getAuthManager(@Nullable String realm) {
        // The realm is ignored, so all callers share the same manager instance.
        return manager;
    }

    @Nullable
    public String resolveName(@NotNull RepositoryLocation repository) {
        // Always null, so this provider supplies no realm name.
        return null;
    }
}
