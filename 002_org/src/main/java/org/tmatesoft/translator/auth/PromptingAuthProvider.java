package org.tmatesoft.translator.auth;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;

/**
 * Asks the user on the console for the Subversion credentials of a realm, and whether a password
 * or passphrase may be cached as plain text. When prompting is not allowed, no credentials are
 * offered and plain-text storing is refused.
 */
public class PromptingAuthProvider implements ISVNAuthenticationProvider, ISVNAuthStoreHandler {

    /**
     * Shared by all instances, so lines buffered ahead from stdin are not lost between prompts.
     */
    private static final BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));

    private final boolean interactive;

    public PromptingAuthProvider(boolean interactive) {
        this.interactive = interactive;
    }

    public SVNAuthentication requestClientAuthentication(String kind, SVNURL url, String realm, SVNErrorMessage errorMessage,
                                                        SVNAuthentication previousAuth, boolean authMayBeStored) {
        if (!interactive) {
            return null;
        }
        if (errorMessage != null) {
            println(errorMessage.getMessage());
        }
        println("Authentication realm: " + realm);
        String previousUser = previousAuth != null ? previousAuth.getUserName() : null;

        if (ISVNAuthenticationManager.SSL.equals(kind)) {
            String path = prompt("Client certificate filename: ");
            // A blank or missing filename ends the request without a passphrase prompt.
            if (path == null || path.length() == 0) {
                return null;
            }
            String passphrase = promptSecret("Passphrase for '" + path + "': ");
            return new SVNSSLAuthentication(new java.io.File(path), passphrase, authMayBeStored, url, false);
        }

        // A previous user name is offered as the default in brackets.
        String userName = prompt(previousUser != null ? "Username [" + previousUser + "]: " : "Username: ");
        if (userName == null) {
            return null;
        }
        // An empty answer reuses the previous user; with none, the request ends with null.
        if (userName.length() == 0) {
            userName = previousUser;
        }
        if (userName == null) {
            return null;
        }
        if (ISVNAuthenticationManager.USERNAME.equals(kind)) {
            return new SVNUserNameAuthentication(userName, authMayBeStored, url, false);
        }
        // USERNAME requests have returned above, so only the remaining kinds are asked for a
        // password.
        String password = promptSecret("Password for '" + userName + "': ");
        if (password == null) {
            return null;
        }
        if (ISVNAuthenticationManager.SSH.equals(kind)) {
            // SSH gets the port of the URL, or -1 when there is no URL.
            return new SVNSSHAuthentication(userName, password, url != null ? url.getPort() : -1, authMayBeStored, url, false);
        }
        if (ISVNAuthenticationManager.PASSWORD.equals(kind)) {
            return new SVNPasswordAuthentication(userName, password, authMayBeStored, url, false);
        }
        // Any other kind gets no credentials, even though the user has already been prompted.
        return null;
    }

    public boolean canStorePlainTextPasswords(String realm, SVNAuthentication authentication) {
        return confirm("Store password unencrypted for '" + realm + "' (yes/no)? ");
    }

    public boolean canStorePlainTextPassphrases(String realm, SVNAuthentication authentication) {
        return confirm("Store passphrase unencrypted for '" + realm + "' (yes/no)? ");
    }

    private boolean confirm(String question) {
        if (!interactive) {
            return false;
        }
        String answer = prompt(question);
        // Only "yes" or "y", in any case, agrees; end of input or any other answer refuses.
        return answer != null && ("yes".equalsIgnoreCase(answer) || "y".equalsIgnoreCase(answer));
    }

    /**
     * Without a console, output goes to stderr, leaving stdout untouched.
     */
    private static void println(String line) {
        Console console = System.console();
        if (console != null) {
            console.printf("%s%n", line);
        } else {
            System.err.println(line);
        }
    }

    private static String prompt(String text) {
        Console console = System.console();
        if (console != null) {
            String line = console.readLine("%s", text);
            // Input is trimmed, so "  bob " becomes "bob"; end of input gives null.
            return line == null ? null : line.trim();
        }
        System.err.print(text);
        System.err.flush();
        try {
            String line = stdIn.readLine();
            return line == null ? null : line.trim();
        } catch (IOException e) {
            // A read failure is treated like end of input.
            return null;
        }
    }

    private static String promptSecret(String text) {
        Console console = System.console();
        if (console != null) {
            char[] secret = console.readPassword("%s", text);
            return secret == null ? null : new String(secret);
        }
        // Without a console the secret is read like any other line, visible and trimmed.
        return prompt(text);
    }
}
