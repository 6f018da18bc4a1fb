package org.tmatesoft.translator.auth;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorage;

/**
 * Immutable settings for authentication; the two maps are held by reference, not copied.
 */
public class AuthConfiguration {
    
    /**
     * DEFAULT shares one pair of cache maps among every user of it.
     */
    public static final AuthConfiguration DEFAULT = new AuthConfiguration(null, null, null, null, true, true, null, new HashMap(), new HashMap());

    private final String helperCommand;
    private final String helperArgs;
    private final File clientCertFile;
    private final String clientCertPassword;
    private final boolean interactive;
    private final boolean sslPromptAllowed;
    private final ISVNAuthenticationStorage runtimeStorage;
    private final Map plainTextPasswords;
    private final Map plainTextPassphrases;

    public AuthConfiguration(String helperCommand, String helperArgs, File clientCertFile, String clientCertPassword,
                             boolean interactive, boolean sslPromptsAllowed, ISVNAuthenticationStorage runtimeStorage,
                             Map plainTextPasswords, Map plainTextPassphrases) {
        this.helperCommand = helperCommand;
        this.helperArgs = helperArgs;
        this.clientCertFile = clientCertFile;
        this.clientCertPassword = clientCertPassword;
        this.interactive = interactive;
        this.sslPromptAllowed = sslPromptsAllowed;
        this.runtimeStorage = runtimeStorage;
        this.plainTextPasswords = plainTextPasswords;
        this.plainTextPassphrases = plainTextPassphrases;
    }

    public String getHelperCommand() {
        return helperCommand;
    }

    public String getHelperArgs() {
        return helperArgs;
    }

    public File getClientCertFile() {
        return clientCertFile;
    }

    public String getClientCertPassword() {
        return clientCertPassword;
    }

    /**
     * Returns the interactive constructor argument, not a separate storage setting.
     */
    public boolean isDefaultStorage() {
        return interactive;
    }

    /**
     * Returns the sslPromptsAllowed constructor argument, not interactive.
     */
    public boolean isInteractive() {
        return sslPromptAllowed;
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
