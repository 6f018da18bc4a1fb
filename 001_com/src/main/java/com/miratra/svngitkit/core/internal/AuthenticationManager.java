/*
 * Supplies SVNKit with credentials, proxy and trust managers and timeouts, with every credential
 * coming from an SvnSessionCallbacks store. On each request, requestAuthentication asks the store
 * for the given kind and remembers the returned object per RepositoryLocation in one of four maps.
 * It then wraps that object in the matching SVNKit authentication. acknowledgeAuthentication later
 * finds the remembered object by the authentication's URL and reports acceptance or the error text
 * back to the store, so it only works after a request for the same location and kind. Accepted
 * "svn.simple" and "svn.username" logins may also resolve the repository root, cache it in a
 * static map shared by all instances, and let the store re-key the location to that root.
 */
package com.miratra.svngitkit.core.internal;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.util.SVNURLUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

import com.miratra.svngitkit.core.fetch.BranchLayout;
import com.miratra.svngitkit.core.fetch.ClientCertificate;
import com.miratra.svngitkit.core.fetch.ProxyConfig;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;
import com.miratra.svngitkit.core.fetch.SshKeyCredentials;
import com.miratra.svngitkit.core.fetch.SshKeyPassphraseCredentials;

/**
 * The instance maps are written by requestAuthentication and read by acknowledgeAuthentication. A
 * later request for the same location overwrites the earlier entry, so only the most recent
 * credentials of each kind are reported back to the store.
 */
class AuthenticationManager implements ISVNAuthenticationManager {
  /**
   * Shared by every instance and guarded by synchronizing on the map itself. Keys are URLs whose
   * login was accepted; values are the repository roots found for them.
   */
  private static final Map<SVNURL, SVNURL> repositoryRoots = new HashMap<SVNURL, SVNURL>();

  private final SvnSessionCallbacks credentialsStore;
  /**
   * When false, accepted logins never trigger a root lookup. findRepositoryRoot builds its helper
   * manager with false, so its own session does not start another lookup.
   */
  private final boolean cacheRoots;
  private final Map<RepositoryLocation, BranchLayout> sshCredentials;
  private final Map<RepositoryLocation, SshKeyCredentials> simpleCredentials;
  private final Map<RepositoryLocation, ClientCertificate> sslCredentials;
  private final Map<RepositoryLocation, ProxyConfig> usernameCredentials;

  public AuthenticationManager(SvnSessionCallbacks credentialsStore, boolean cacheRoots) {
    this.credentialsStore = credentialsStore;
    this.cacheRoots = cacheRoots;

    sshCredentials = new HashMap<RepositoryLocation, BranchLayout>();
    simpleCredentials = new HashMap<RepositoryLocation, SshKeyCredentials>();
    sslCredentials = new HashMap<RepositoryLocation, ClientCertificate>();
    usernameCredentials = new HashMap<RepositoryLocation, ProxyConfig>();
  }

  /**
   * The provider is ignored, because all credentials are taken from credentialsStore.
   */
  @Override
  public void setAuthenticationProvider(ISVNAuthenticationProvider authenticationProvider) {
  }

  @Override
  public ISVNProxyManager getProxyManager(SVNURL url) {
    Log.getLogger().log("Requesting proxy-manager for " + url);
    // A new adapter is built on every call, bound to the location derived from the requested URL.
    return new ProxyManagerAdapter(credentialsStore, RepositoryLocation.fromUrl(url));
  }

  @Override
  public TrustManager getTrustManager(SVNURL url) {
    Log.getLogger().log("Requesting trust-manager for " + url);
    return new CertificateTrustManager(RepositoryLocation.fromUrl(url), credentialsStore);
  }

  @Override
  public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
    Log.getLogger().log("Requesting first '" + kind + "' authentication for " + url + " (" + realm + ")");

    // Passes firstRequest as true; getNextAuthentication passes false, which SVNKit calls after
    // the previous credentials were rejected.
    SVNAuthentication auth = requestAuthentication(kind, realm, url, true);

    Log.getLogger().log(" ... authentication is: " + describeAuthentication(auth));

    return auth;
  }

  @Override
  public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
    Log.getLogger().log("Requesting next '" + kind + "' authentication for " + url + " (" + realm + ")");

    SVNAuthentication auth = requestAuthentication(kind, realm, url, false);

    Log.getLogger().log(" ... authentication is: " + describeAuthentication(auth));

    return auth;
  }

  @Override
  public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) throws SVNException {
    Log.getLogger().log("Acknowledging '" + kind + "' authentication for " + realm + ": " + accepted);

    // The URL was put into the authentication by requestAuthentication, so the location derived
    // here matches the key used when the credentials were stored in a map.
    SVNURL url = authentication.getURL();

    Log.assertNotNull(url);

    RepositoryLocation location = RepositoryLocation.fromUrl(url);

    // In every branch, a null message tells the store the credentials were accepted, and the error
    // text tells it they failed.
    if ("svn.ssh".equals(kind)) {
      BranchLayout branchLayout = sshCredentials.get(location);

      Log.assertNotNull(branchLayout);

      credentialsStore.storeCredentials(
          location,
          realm,
          branchLayout,
          accepted ? null : errorMessage.getMessage()
      );
    } else if ("svn.simple".equals(kind)) {
      SshKeyCredentials passwordCredentials = simpleCredentials.get(location);

      Log.assertNotNull(passwordCredentials);

      credentialsStore.storeSshKey(
          location,
          realm,
          passwordCredentials,
          accepted ? null : errorMessage.getMessage()
      );

      // Only this branch and the "svn.username" branch try to cache the repository root.
      cacheRepositoryRoot(url, realm, accepted);
    } else if ("svn.username".equals(kind)) {
      ProxyConfig proxyConfig = usernameCredentials.get(location);

      Log.assertNotNull(proxyConfig);

      credentialsStore.storeProxy(
          location,
          proxyConfig,
          accepted ? null : errorMessage.getMessage()
      );

      cacheRepositoryRoot(url, realm, accepted);
    } else if ("svn.ssl.client-passphrase".equals(kind)) {
      ClientCertificate certificate = sslCredentials.get(location);

      Log.assertNotNull(certificate);

      credentialsStore.storeClientCertificate(
          location,
          realm,
          certificate,
          accepted ? null : errorMessage.getMessage()
      );
    } else {
      /*
      Unknown case
       */
      throw new InternalError();
    }
  }

  @Override
  public void acknowledgeTrustManager(TrustManager trustManager) {
    Log.getLogger().log("Acknowledge trust-manager " + trustManager);
  }

  /**
   * Returning false lets SVNKit wait until the server asks for credentials instead of sending them
   * up front.
   */
  @Override
  public boolean isAuthenticationForced() {
    return false;
  }

  @Override
  public int getReadTimeout(SVNRepository repository) {
    // Defaults to 3600 seconds, which gives 3,600,000 ms; the system property "sgk.read.timeout"
    // overrides it.
    return getTimeoutMillis(
        3600, /*
        1 hour
        */
        "read"
    );
  }

  @Override
  public int getConnectTimeout(SVNRepository repository) {
    // Defaults to 10 seconds, which gives 10,000 ms; the system property "sgk.connect.timeout"
    // overrides it.
    return getTimeoutMillis(
        10, /*
        10 seconds
        */
        "connect"
    );
  }

  /**
   * For each known kind, the store is asked with the same firstRequest flag. A null answer becomes
   * an SVNCancelException, so the operation stops instead of retrying with nothing. Each non-null
   * answer is kept in its map for the later acknowledgement.
   */
  private SVNAuthentication requestAuthentication(String kind, String realm, SVNURL url, boolean firstRequest) throws SVNException {
    RepositoryLocation location = RepositoryLocation.fromUrl(url);

    if ("svn.ssh".equals(kind)) {
      BranchLayout branchLayout = credentialsStore.getCredentials(
          location,
          realm,
          firstRequest
      );

      if (branchLayout == null) {
        throw new SVNCancelException();
      }

      sshCredentials.put(location, branchLayout);

      // A password answer becomes password-based SSH authentication, and a key answer becomes key
      // file plus passphrase authentication. Both use the port from the URL, and any other subtype
      // is an internal error.
      if (branchLayout instanceof SshKeyCredentials) {
        return new SVNSSHAuthentication(
            branchLayout.getUserName(),
            ((SshKeyCredentials) branchLayout).getPassword(),
            url.getPort(),
            false,
            url,
            false
        );
      } else if (branchLayout instanceof SshKeyPassphraseCredentials) {
        return new SVNSSHAuthentication(
            branchLayout.getUserName(),
            ((SshKeyPassphraseCredentials) branchLayout).getPrivateKey(),
            ((SshKeyPassphraseCredentials) branchLayout).getPassphrase(),
            url.getPort(),
            false,
            url,
            false
        );
      } else {
        // The store returned a subtype that neither branch handles.
        throw new InternalError();
      }
    } else if ("svn.simple".equals(kind)) {
      SshKeyCredentials passwordCredentials = credentialsStore.getSshKey(
          location,
          realm,
          firstRequest
      );

      if (passwordCredentials == null) {
        throw new SVNCancelException();
      }

      simpleCredentials.put(location, passwordCredentials);

      return new SVNPasswordAuthentication(
          passwordCredentials.getUserName(),
          passwordCredentials.getPassword(),
          false,
          url,
          false
      );
    } else if ("svn.username".equals(kind)) {
      ProxyConfig proxyConfig = credentialsStore.getProxy(
          location,
          firstRequest
      );

      if (proxyConfig == null) {
        throw new SVNCancelException();
      }

      usernameCredentials.put(location, proxyConfig);

      return new SVNUserNameAuthentication(
          proxyConfig.getUserName(),
          false,
          url,
          false
      );
    } else if ("svn.ssl.client-passphrase".equals(kind)) {
      ClientCertificate certificate = credentialsStore.getClientCertificate(
          location,
          realm,
          firstRequest
      );

      if (certificate == null) {
        throw new SVNCancelException();
      }

      sslCredentials.put(location, certificate);

      return new SVNSSLAuthentication(
          certificate.getCertificateFile(),
          certificate.getPassword(),
          false,
          url,
          false
      );
    } else {
      /*
      Unknown case
       */
      throw new InternalError();
    }
  }

  /**
   * Skipped for rejected logins and when root caching is off for this instance.
   */
  private void cacheRepositoryRoot(SVNURL url, String realm, boolean accepted) throws SVNException {
    if (!accepted || !cacheRoots) {
      return;
    }

    SVNURL repositoryRoot;

    synchronized (repositoryRoots) {
      for (SVNURL root : repositoryRoots.values()) {
        if (SVNURLUtil.getRelativeURL(root, url, true).length() > 0 ||
            root.equals(url)) {
          /*
          This URL is already cached
           */
          return;
        }
      }

      // The lookup runs while the lock is held, so concurrent callers wait for it rather than
      // repeating it for the same URL.
      repositoryRoot = findRepositoryRoot(url);

      repositoryRoots.put(
          url,
          repositoryRoot
      );
    }

    // Runs outside the lock. It lets the store move what it keeps for the exact URL over to the
    // repository root.
    credentialsStore.replaceLocation(
        RepositoryLocation.fromUrl(url),
        realm,
        RepositoryLocation.fromUrl(repositoryRoot)
    );
  }

  @NotNull
  private SVNURL findRepositoryRoot(@NotNull SVNURL url) throws SVNException {
    SVNRepository svnRepository = SVNRepositoryFactory.create(url);

    try {
      svnRepository.setAuthenticationManager(new AuthenticationManager(credentialsStore, false));
      return svnRepository.getRepositoryRoot(true);
    } finally {
      svnRepository.closeSession();
    }
  }

  /**
   * Reads "sgk.<which>.timeout" in seconds and converts it to milliseconds. For example, "30"
   * gives 30000, and a non-numeric value such as "abc" falls back to the default.
   */
  private static int getTimeoutMillis(int defaultSeconds, String which) {
    String propertyKey = "sgk." + which + ".timeout";
    String timeoutString = System.getProperty(propertyKey, String.valueOf(defaultSeconds));

    if (timeoutString == null) {
      return defaultSeconds * 1000;
    }

    try {
      return Integer.parseInt(timeoutString) * 1000;
    } catch (NumberFormatException e) {
      return defaultSeconds * 1000;
    }
  }

  /**
   * Builds log text without secrets: passwords and passphrases show only <set> or <unset>, and a
   * blank or whitespace-only value counts as unset. A file shows <set> only if it exists as a
   * regular file.
   */
  private static String describeAuthentication(SVNAuthentication auth) {
    if (auth == null) {
      return "NULL";
    }

    StringBuilder properties = new StringBuilder();

    properties.append(
        "kind=" +
            auth.getKind()
    );

    properties.append(";");

    properties.append(
        "url=" +
            auth.getURL()
    );

    properties.append(";");

    properties.append(
        "user=" +
            auth.getUserName()
    );

    // The extra fields depend on the subtype. Any other type, such as username-only
    // authentication, prints only kind, url and user.
    if (auth instanceof SVNPasswordAuthentication) {
      SVNPasswordAuthentication passwordAuthentication = (SVNPasswordAuthentication) auth;

      properties.append(";");

      {
        String password = passwordAuthentication.getPassword();
        String passwordString = password != null && password.trim().length() > 0 ?
            "<set>" :
            "<unset>";
        properties.append(
            "password=" +
                passwordString
        );
      }
    } else if (auth instanceof SVNSSHAuthentication) {
      SVNSSHAuthentication sshAuthentication = (SVNSSHAuthentication) auth;

      {
        int port = sshAuthentication.getPortNumber();

        properties.append(";");

        properties.append("port=" + port);
      }

      {
        String password = sshAuthentication.getPassword();
        String passwordString = password != null && password.trim().length() > 0 ?
            "<set>" :
            "<unset>";

        properties.append(";");

        properties.append(
            "password=" +
                passwordString
        );
      }

      {
        String passphrase = sshAuthentication.getPassphrase();
        String passphraseString = passphrase != null && passphrase.trim().length() > 0 ?
            "<set>" :
            "<unset>";

        properties.append(";");

        properties.append(
            "passphrase=" +
                passphraseString
        );
      }

      {
        File file = sshAuthentication.getPrivateKeyFile();
        String fileString = file != null && file.isFile() ?
            "<set>" :
            "<unset>";

        properties.append(";");

        properties.append(
            "privateKeyFile=" +
                fileString
        );
      }
    } else if (auth instanceof SVNSSLAuthentication) {
      SVNSSLAuthentication sslAuthentication = (SVNSSLAuthentication) auth;

      {
        String sslKind = sslAuthentication.getSSLKind();

        properties.append(";");

        properties.append(
            "sslKind=" +
                sslKind
        );
      }

      {
        String alias = sslAuthentication.getAlias();

        properties.append(";");

        properties.append(
            "alias=" +
                alias
        );
      }

      {
        String password = sslAuthentication.getPassword();
        String passwordString = password != null && password.trim().length() > 0 ?
            "<set>" :
            "<unset>";

        properties.append(";");

        properties.append(
            "password=" +
                passwordString
        );
      }

      {
        File file = sslAuthentication.getCertificateFile();
        String fileString = file != null && file.isFile() ?
            "<set>" :
            "<unset>";

        properties.append(";");

        properties.append(
            "certificateFile=" +
                fileString
        );
      }
    }

    return properties.toString();
  }
}
