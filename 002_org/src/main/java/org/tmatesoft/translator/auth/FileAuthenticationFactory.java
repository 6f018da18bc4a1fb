/*
 * Creates a PersistentAuthenticationManager over the given configuration directory for each
 * non-null id, using the id as the user name, and reports one fixed user name.
 */
package org.tmatesoft.translator.auth;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

public class FileAuthenticationFactory implements AuthProvider {

    private final File configDirectory;
    private final String userName;

    public static FileAuthenticationFactory create(File configDirectory, String userName) {
        return new FileAuthenticationFactory(configDirectory, userName);
    }

    public FileAuthenticationFactory(File configDirectory, String userName) {
        this.configDirectory = configDirectory;
        this.userName = userName;
    }

    @Override
    public ISVNAuthenticationManager getAuthManager(String id) {
        // A new manager is made per call; a null id gives null instead of a manager.
        return id == null ? null : new PersistentAuthenticationManager(configDirectory, id);
    }

    @Override
    public String resolveName(RepositoryLocation context) {
        // The same name is returned for every location; the context is ignored.
        return userName;
    }
}
