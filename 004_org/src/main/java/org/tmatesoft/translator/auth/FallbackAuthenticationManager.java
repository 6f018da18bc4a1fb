/*
 * Combines two SVNKit authentication managers so that credentials come from the primary first, and
 * from the secondary once the primary has none. The current field remembers which manager supplied
 * the latest credentials. Acknowledgements and next-credential calls go to that manager, so
 * getFirstAuthentication must run before getNextAuthentication in each round. Proxy settings come
 * only from the secondary, and trust managers come from the primary with the secondary as
 * fallback. Timeouts come from the configured seconds unless a system property overrides them.
 */
package org.tmatesoft.translator.auth;

import javax.net.ssl.TrustManager;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.internal.wc.ISVNSSLPasspharsePromptSupport;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.Version;

public class FallbackAuthenticationManager implements ISVNAuthenticationManager, ISVNSSLPasspharsePromptSupport {

    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 600000;
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 300000;
    /**
     * Property names are prefixed with the product name from Version, as in
     * "<name>.svn.readTimeout".
     */
    private static final String readTimeoutKey = String.format("%s.svn.readTimeout", Version.getInstance().getName());
    private static final String connectTimeoutKey = String.format("%s.svn.connectTimeout", Version.getInstance().getName());

    private final ISVNAuthenticationManager secondary;
    private final ISVNAuthenticationManager primary;
    /**
     * Set by getFirstAuthentication and possibly switched by getNextAuthentication; it stays null
     * until the first of these runs.
     */
    private ISVNAuthenticationManager current;
    private final long connectTimeoutSeconds;
    private final long readTimeoutSeconds;

    public FallbackAuthenticationManager(ISVNAuthenticationManager primary,
                                         ISVNAuthenticationManager secondary,
                                         long connectTimeoutSeconds,
                                         long readTimeoutSeconds) {
        this.primary = primary;
        this.secondary = secondary;
        this.connectTimeoutSeconds = connectTimeoutSeconds;
        this.readTimeoutSeconds = readTimeoutSeconds;
    }

    /**
     * Left empty: the provider is not passed on, and both wrapped managers keep their own.
     */
    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {
    }

    public ISVNProxyManager getProxyManager(SVNURL url) throws SVNException {
        // A null secondary means there is no proxy manager.
        return secondary != null ? secondary.getProxyManager(url) : null;
    }

    public TrustManager getTrustManager(SVNURL url) throws SVNException {
        TrustManager result = primary.getTrustManager(url);
        return result == null && secondary != null ? secondary.getTrustManager(url) : result;
    }

    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        // Reset to primary on each first request, so a new round starts over even after an earlier
        // switch to the secondary.
        current = primary;
        SVNAuthentication result = tryFirstAuthentication(primary, kind, realm, url);
        if (result == null && secondary != null) {
            result = tryFirstAuthentication(secondary, kind, realm, url);
            // Switched even when the secondary also returns null; in that case the exception below
            // is thrown.
            current = secondary;
        }
        if (result == null) {
            throw new SVNAuthenticationException(
                SVNErrorMessage.create(SVNErrorCode.AUTHN_CREDS_UNAVAILABLE, "No credentials found.")
            );
        }
        return result;
    }

    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        SVNAuthentication result = tryNextAuthentication(current, kind, realm, url);
        // The current != secondary guard stops a second fallback: once the round is on the
        // secondary, running out of its credentials ends the round with an exception.
        if (result == null && secondary != null && current != secondary) {
            current = secondary;
            // Called directly rather than through tryFirstAuthentication, so authentication or
            // cancel errors from the secondary propagate instead of becoming null.
            result = secondary.getFirstAuthentication(kind, realm, url);
        }
        if (result == null) {
            throw new SVNAuthenticationException(
                SVNErrorMessage.create(SVNErrorCode.AUTHN_CREDS_UNAVAILABLE, "No matching credentials found.")
            );
        }
        return result;
    }

    /**
     * Turns only authentication and cancel errors into null, meaning this manager has no more
     * credentials; any other SVNException still propagates.
     */
    private SVNAuthentication tryNextAuthentication(ISVNAuthenticationManager authManager, String kind, String realm, SVNURL url) throws SVNException {
        try {
            return authManager.getNextAuthentication(kind, realm, url);
        } catch (SVNAuthenticationException e) {
            return null;
        } catch (SVNCancelException e) {
            return null;
        }
    }

    private SVNAuthentication tryFirstAuthentication(ISVNAuthenticationManager authManager, String kind, String realm, SVNURL url) throws SVNException {
        try {
            return authManager.getFirstAuthentication(kind, realm, url);
        } catch (SVNAuthenticationException e) {
            return null;
        } catch (SVNCancelException e) {
            return null;
        }
    }

    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) throws SVNException {
        // Acknowledges only to the manager that supplied the credentials, so that manager can keep
        // or reject them.
        if (current != null) {
            current.acknowledgeAuthentication(accepted, kind, realm, errorMessage, authentication);
        }
    }

    public void acknowledgeTrustManager(TrustManager manager) {
        if (current != null) {
            current.acknowledgeTrustManager(manager);
        }
    }

    public boolean isAuthenticationForced() {
        return false;
    }

    // Timeouts are configured in seconds; a system property may override the value in milliseconds.
    public int getReadTimeout(SVNRepository repository) {
        return readIntProperty(readTimeoutKey, (int) readTimeoutSeconds * 1000);
    }

    public int getConnectTimeout(SVNRepository repository) {
        return readIntProperty(connectTimeoutKey, (int) connectTimeoutSeconds * 1000);
    }

    private static int readIntProperty(String key, int defaultValue) {
        int result;
        // The property wins over the configured value. E.g. with readTimeoutSeconds 600 the
        // default is 600000; a property of "30000" gives 30000, "-1" or "abc" fall back to 600000,
        // and "0" is kept.
        String timeoutString = System.getProperty(key, Integer.toString(defaultValue));
        try {
            int timeout = Integer.parseInt(timeoutString);
            result = timeout < 0 ? defaultValue : timeout;
        } catch (NumberFormatException e) {
            result = defaultValue;
        }
        return result;
    }

    public boolean isSSLPassphrasePromtSupported() {
        return false;
    }
}
