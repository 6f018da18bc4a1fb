/*
 * Combines two SVN authentication managers: credentials come from the primary one, and the
 * fallback (which may be null) is asked only when the primary has none or raises an authentication
 * or cancel error. The field activeManager remembers which manager supplied the last credentials,
 * so follow-up requests and acknowledgements reach that same manager. getFirstAuthentication sets
 * that field and must run before getNextAuthentication. Timeouts come from system properties when
 * those hold a non-negative integer, otherwise from the constructor values times 1000.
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

public class CompositeAuthenticationManager implements ISVNAuthenticationManager, ISVNSSLPasspharsePromptSupport {

    public static final int LONG_TIMEOUT = (int) (10 * 60 * 1000l); // 10 min
    public static final int SHORT_TIMEOUT = (int) (5 * 60 * 1000l); // 5 min

    /**
     * Property names are prefixed with the name reported by Version, giving
     * "<name>.svn.readTimeout" and "<name>.svn.connectTimeout".
     */
    private static final String readTimeoutProperty = String.format("%s.svn.readTimeout", Version.getInstance().getName());
    private static final String connectTimeoutProperty = String.format("%s.svn.connectTimeout", Version.getInstance().getName());

    private final long readTimeout;
    private final long connectTimeout;
    private final ISVNAuthenticationManager primaryManager;
    private final ISVNAuthenticationManager fallbackManager;

    /**
     * Set by getFirstAuthentication and switched to the fallback by getNextAuthentication; it
     * stays null until the first request.
     */
    private ISVNAuthenticationManager activeManager;

    public CompositeAuthenticationManager(ISVNAuthenticationManager primaryManager,
                                          ISVNAuthenticationManager fallbackManager,
                                          long connectTimeout,
                                          long readTimeout) {
        this.primaryManager = primaryManager;
        this.fallbackManager = fallbackManager;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public void setAuthenticationProvider(ISVNAuthenticationProvider authenticationProvider) {
    }

    @Override
    public ISVNProxyManager getProxyManager(SVNURL url) throws SVNException {
        // Proxy settings come only from the fallback; without one there is no proxy manager.
        return fallbackManager != null ? fallbackManager.getProxyManager(url) : null;
    }

    @Override
    public TrustManager getTrustManager(SVNURL url) throws SVNException {
        final TrustManager primaryTrustManager = primaryManager.getTrustManager(url);
        if (primaryTrustManager == null) {
            return fallbackManager != null ? fallbackManager.getTrustManager(url) : null;
        }

        return primaryTrustManager;
    }

    @Override
    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        // Reset on every first request, so each new round starts at the primary again.
        activeManager = primaryManager;

        SVNAuthentication authentication = tryFirstAuthentication(primaryManager, kind, realm, url);
        if (authentication == null && fallbackManager != null) {
            authentication = tryFirstAuthentication(fallbackManager, kind, realm, url);
            // Switches even when the fallback also finds nothing; the exception below follows in
            // that case.
            activeManager = fallbackManager;
        }

        if (authentication == null) {
            throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.AUTHN_CREDS_UNAVAILABLE, "No credentials found."));
        }

        return authentication;
    }

    @Override
    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        SVNAuthentication authentication = tryNextAuthentication(activeManager, kind, realm, url);
        // The fallback is started with its first credentials, not its next ones, because it has
        // not been asked yet in this round. Once activeManager is the fallback, there is no
        // further manager to try.
        if (authentication == null && fallbackManager != null && activeManager != fallbackManager) {
            activeManager = fallbackManager;
            // Called directly rather than through tryFirstAuthentication, so errors from the
            // fallback here propagate to the caller.
            authentication = fallbackManager.getFirstAuthentication(kind, realm, url);
        }

        if (authentication == null) {
            throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.AUTHN_CREDS_UNAVAILABLE, "No matching credentials found."));
        }

        return authentication;
    }

    /**
     * Turns authentication and cancel errors into null so the caller can move on to the fallback;
     * any other SVNException still propagates.
     */
    private SVNAuthentication tryNextAuthentication(ISVNAuthenticationManager authManager, String kind, String realm, SVNURL url) throws SVNException {
        try {
            return authManager.getNextAuthentication(kind, realm, url);
        } catch (SVNAuthenticationException e) {
            // ignore exception, use fallback manager instead
        } catch (SVNCancelException e) {
            // ignore exception, use fallback manager instead
        }

        return null;
    }

    private SVNAuthentication tryFirstAuthentication(ISVNAuthenticationManager authManager, String kind, String realm, SVNURL url) throws SVNException {
        try {
            return authManager.getFirstAuthentication(kind, realm, url);
        } catch (SVNAuthenticationException e) {
            // ignore exception, use fallback manager instead
        } catch (SVNCancelException e) {
            // ignore exception, use fallback manager instead
        }

        return null;
    }

    @Override
    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) throws SVNException {
        if (activeManager != null) {
            // The acknowledgement goes to whichever manager gave the credentials, so only that
            // manager records the acceptance or rejection.
            activeManager.acknowledgeAuthentication(accepted, kind, realm, errorMessage, authentication);
        }
    }

    @Override
    public void acknowledgeTrustManager(TrustManager manager) {
        if (activeManager != null) {
            activeManager.acknowledgeTrustManager(manager);
        }
    }

    public boolean isAuthenticationForced() {
        return false;
    }

    public int getReadTimeout(SVNRepository repository) {
        // The default is the constructor value times 1000; the repository argument is not
        // consulted.
        return readIntProperty(readTimeoutProperty, (int) readTimeout * 1000);
    }

    public int getConnectTimeout(SVNRepository repository) {
        return readIntProperty(connectTimeoutProperty, (int) connectTimeout * 1000);
    }

    /**
     * For example, an absent property gives the default and "30000" gives 30000, while "-1" or
     * "abc" both give the default back.
     */
    private static int readIntProperty(String property, int defaultProperty) {
        final String sValue = System.getProperty(property, Integer.toString(defaultProperty));

        int value;
        try {
            value = Integer.parseInt(sValue);
            if (value < 0)
                value = defaultProperty;
        } catch (NumberFormatException e) {
            value = defaultProperty;
        }

        return value;
    }

    public boolean isSSLPassphrasePromtSupported() {
        // Always false, so the SSL passphrase prompt is reported as unsupported.
        return false;
    }
}
