package org.tmatesoft.translator.cli;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Subversion credentials and trust settings given on the command line.
 */
public interface AuthenticationOptions {

    /**
     * Each nullable value is null when the matching option was not given.
     */
    @Nullable
    String getUsername();

    @Nullable
    String getPassword();

    boolean isNonInteractive();

    boolean isTrustServerCert();

    @Nullable
    File getPrivateKey();

    @Nullable
    String getPrivateKeyPassphrase();
}
