/*
 * Holds one fixed set of authentication settings: an explicit username and password, a client
 * certificate and its password, whether prompting is off, whether server certificates are trusted,
 * an optional runtime credential storage, and two maps. SvnAuthProvider reads these settings on
 * every rebuild of its manager. It hands the two maps to CachingAuthStoreHandler, which uses them
 * to remember per-realm answers on plain-text storage.
 */
package org.tmatesoft.translator.auth;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorage;

public class AuthConfiguration {
    
    /**
     * Non-interactive and trusting server certificates, with nothing else set. Its two maps are
     * created once, so every provider built with DEFAULT shares the same remembered storage
     * answers.
     */
    public static final AuthConfiguration DEFAULT = new AuthConfiguration(null, null, null, null, true, true, null, new HashMap(), new HashMap());

    private final String username;
    private final String password;
    private final File clientCertFile;
    private final String clientCertPassword;
    private final boolean nonInteractive;
    private final boolean trustServerCert;
    private final ISVNAuthenticationStorage runtimeStorage;
    /**
     * Maps realm to Boolean. The constructor keeps the caller's map, and CachingAuthStoreHandler
     * writes into it, so the final field still holds changing content.
     */
    private final Map plainTextPasswords;
    private final Map plainTextPassphrases;

    public AuthConfiguration(String username, String password, File clientCertFile, String clientCertPassword,
                             boolean nonInteractive, boolean trustServerCert, ISVNAuthenticationStorage runtimeStorage,
                             Map plainTextPasswords, Map plainTextPassphrases) {
        this.username = username;
        this.password = password;
        this.clientCertFile = clientCertFile;
        this.clientCertPassword = clientCertPassword;
        this.nonInteractive = nonInteractive;
        this.trustServerCert = trustServerCert;
        this.runtimeStorage = runtimeStorage;
        this.plainTextPasswords = plainTextPasswords;
        this.plainTextPassphrases = plainTextPassphrases;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public File getClientCertFile() {
        return clientCertFile;
    }

    public String getClientCertPassword() {
        return clientCertPassword;
    }

    public boolean isNonInteractive() {
        return nonInteractive;
    }

    public boolean isTrustServerCert() {
        return trustServerCert;
    }

    public ISVNAuthenticationStorage getRuntimeStorage() {
        return runtimeStorage;
    }

    public Map getPlainTextPasswords() {
        return plainTextPasswords;
    }

    public Map getPlainTextPassphrases() {
        return plainTextPassphrases;
    }
}
