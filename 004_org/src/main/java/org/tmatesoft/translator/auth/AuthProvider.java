package org.tmatesoft.translator.auth;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

/**
 * Provides SVN authentication and name mapping for a repository.
 */
public interface AuthProvider {

    /**
     * Returns authentication manager for the given uuid.
     *
     * @param uuid uuid, or {@code null}
     * @return auth manager, or {@code null}
     */
    @Nullable
    ISVNAuthenticationManager getAuthManager(@Nullable String uuid);

    /**
     * Resolves the given name.
     *
     * @param gitName name to resolve
     * @return resolved name, or {@code null}
     */
    @Nullable
    String resolveName(@NotNull RepositoryLocation gitName);
}
