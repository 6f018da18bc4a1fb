/*
 * Combines two SVNKit authentication managers so that credentials come from the primary one first
 * and from the secondary one once the primary has none left. getFirstAuthentication and
 * getNextAuthentication record in the field current which manager supplied the last credentials.
 * The acknowledge methods report back to that same manager, so they only take effect after a get
 * call. Trust managers are looked up in the same primary-then-secondary order, and proxy settings
 * come only from the secondary. Timeouts come from constructor values in seconds, which JVM system
 * properties in milliseconds can override.
 */
package org.tmatesoft.translator.hook2.svn;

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

  private final ISVNAuthenticationManager secondary;
  private final ISVNAuthenticationManager primary;

  /**
   * Manager that supplied the most recent credentials; it is null until getFirstAuthentication
   * runs, so the acknowledge methods do nothing before then.
   */
  private ISVNAuthenticationManager current;

  private final long connectTimeoutSeconds;
  private final long readTimeoutSeconds;

  public static final int DEFAULT_READ_TIMEOUT = 600000;
  public static final int DEFAULT_CONNECT_TIMEOUT = 300000;

  /**
   * System property names built from the product name; a valid value in either property is taken
   * as milliseconds and replaces the constructor timeout.
   */
  private static final String readTimeoutProperty = String.format("%s.svn.readTimeout", Version.getInstance().getName());
  private static final String connectTimeoutProperty = String.format("%s.svn.connectTimeout", Version.getInstance().getName());

  /**
   * A null secondary disables every fallback, while primary is dereferenced without a check in
   * getTrustManager and in tryFirstAuthentication.
   */
  public FallbackAuthenticationManager(final ISVNAuthenticationManager primary, final ISVNAuthenticationManager secondary,
                                       final long connectTimeoutSeconds, final long readTimeoutSeconds) {
    this.primary = primary;
    this.secondary = secondary;
    this.connectTimeoutSeconds = connectTimeoutSeconds;
    this.readTimeoutSeconds = readTimeoutSeconds;
  }

  /**
   * The call is ignored, so providers have to be set on the wrapped managers directly.
   */
  public void setAuthenticationProvider(final ISVNAuthenticationProvider provider) {
  }

  public boolean isSSLPassphrasePromtSupported() {
    return false;
  }

  public ISVNProxyManager getProxyManager(final SVNURL url) throws SVNException {
    // With no secondary there is no proxy manager at all, whatever the primary could offer.
    return secondary != null ? secondary.getProxyManager(url) : null;
  }

  public TrustManager getTrustManager(final SVNURL url) throws SVNException {
    TrustManager tm = primary.getTrustManager(url);
    if (tm == null && secondary != null) {
      tm = secondary.getTrustManager(url);
    }
    return tm;
  }

  /**
   * current points at primary before the attempt so that acknowledgements reach it if it succeeds.
   * It moves to secondary whenever the primary yields nothing, even if the secondary then fails
   * too and the exception below is thrown.
   */
  public SVNAuthentication getFirstAuthentication(final String kind, final String realm, final SVNURL url) throws SVNException {
    current = primary;
    SVNAuthentication firstAuth = tryFirstAuthentication(primary, kind, realm, url);
    if (firstAuth == null && secondary != null) {
      firstAuth = tryFirstAuthentication(secondary, kind, realm, url);
      current = secondary;
    }
    if (firstAuth == null) {
      throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.AUTHN_CREDS_UNAVAILABLE,
          "No credentials found."));
    }
    return firstAuth;
  }

  public SVNAuthentication getNextAuthentication(final String kind, final String realm, final SVNURL url) throws SVNException {
    SVNAuthentication nextAuth = tryNextAuthentication(current, kind, realm, url);
    // If current is already the secondary, nothing more is tried. The secondary's first
    // credentials are requested directly, not through the helper, so its authentication or cancel
    // exceptions propagate unchanged.
    if (nextAuth == null && secondary != null && current != secondary) {
      current = secondary;
      nextAuth = secondary.getFirstAuthentication(kind, realm, url);
    }
    if (nextAuth == null) {
      throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.AUTHN_CREDS_UNAVAILABLE,
          "No matching credentials found."));
    }
    return nextAuth;
  }

  /**
   * Turns an authentication failure or a cancel into null so callers fall through to the other
   * manager; any other SVNException still propagates.
   */
  private SVNAuthentication tryNextAuthentication(final ISVNAuthenticationManager authManager, final String kind,
                                                  final String realm, final SVNURL url) throws SVNException {
    try {
      return authManager.getNextAuthentication(kind, realm, url);
    } catch (final SVNAuthenticationException e) {
    } catch (final SVNCancelException e) {
    }
    return null;
  }

  private SVNAuthentication tryFirstAuthentication(final ISVNAuthenticationManager authManager, final String kind,
                                                   final String realm, final SVNURL url) throws SVNException {
    try {
      return authManager.getFirstAuthentication(kind, realm, url);
    } catch (final SVNAuthenticationException e) {
    } catch (final SVNCancelException e) {
    }
    return null;
  }

  public void acknowledgeAuthentication(final boolean accepted, final String kind, final String realm,
                                        final SVNErrorMessage errorMessage, final SVNAuthentication authentication) throws SVNException {
    if (current != null) {
      current.acknowledgeAuthentication(accepted, kind, realm, errorMessage, authentication);
    }
  }

  public void acknowledgeTrustManager(final TrustManager manager) {
    if (current != null) {
      current.acknowledgeTrustManager(manager);
    }
  }

  public boolean isAuthenticationForced() {
    return false;
  }

  public int getReadTimeout(final SVNRepository repository) {
    // Example: readTimeoutSeconds 600 gives a default of 600000 ms, which a parseable non-negative
    // value of the read timeout property replaces.
    return readTimeoutProperty(readTimeoutProperty, (int) readTimeoutSeconds * 1000);
  }

  public int getConnectTimeout(final SVNRepository repository) {
    return readTimeoutProperty(connectTimeoutProperty, (int) connectTimeoutSeconds * 1000);
  }

  /**
   * Returns dflt when the property is absent (the default's string form is parsed back),
   * non-numeric or negative; zero counts as a valid value and is kept.
   */
  private static int readTimeoutProperty(final String propertyName, final int dflt) {
    final String propertyValue = System.getProperty(propertyName, Integer.toString(dflt));
    int value;
    try {
      value = Integer.parseInt(propertyValue);
      if (value < 0) {
        value = dflt;
      }
    } catch (final NumberFormatException e) {
      value = dflt;
    }
    return value;
  }

}
