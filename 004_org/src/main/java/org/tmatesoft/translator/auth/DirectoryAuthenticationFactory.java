/*
 * Creates a disk-backed authentication manager for each realm it is asked for, rooted at a fixed
 * directory, and reports a fixed realm name.
 */
package org.tmatesoft.translator.auth;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

public class DirectoryAuthenticationFactory implements AuthProvider {

    @NotNull
    private final File certificateFile;
    @Nullable
    private final String realm;

    @NotNull
    public static DirectoryAuthenticationFactory create(@NotNull File certificateFile, @Nullable String realm) {
        return new DirectoryAuthenticationFactory(certificateFile, realm);
    }

    public DirectoryAuthenticationFactory(@NotNull File certificateFile, @Nullable String realm) {
        this.certificateFile = certificateFile;
        this.realm = realm;
    }

    @Nullable
    public ISVNAuthenticationManager getAuthManager(@Nullable String realm) {
        // The parameter shadows the realm field; a null argument yields no manager, whatever the
        // field holds.
        if (realm == null) {
            return null;
        }
        // Builds a new manager on each call, using the directory as its storage root and passing
        // the realm as its user name.
        return new PersistentAuthenticationManager(certificateFile, realm);
    }

    @Nullable
    public String resolveName(@NotNull RepositoryLocation repository) {
        return realm;
    }
}
