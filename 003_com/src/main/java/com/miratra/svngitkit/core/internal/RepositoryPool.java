package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.AuthInfo;
import com.miratra.svngitkit.core.commit.RefSpec;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepository;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.svn.util.SVNDebugLog;

import lombok.SneakyThrows;

/**
 * Opens svn sessions for one GitContext through one shared session pool. Credentials come from the
 * context's AuthInfo; with AuthInfo.DEFAULT (or none) the default authentication manager is used.
 */
public class RepositoryPool {

  private final ISVNRepositoryPool pool;

  static {
    // Runs once, when the class is loaded, before any pool exists. DAV redirects are disabled, and
    // setup registers the svn and svn+ssh protocols with SVNKit.
    DAVRepository.setRedirectsEnabled(false);
    SVNRepositoryFactoryImpl.setup();
  }

  public static RepositoryPool forOptions(AuthInfo options) {
    // A null AuthInfo also gets the default manager, and a null tunnel provider below.
    final ISVNAuthenticationManager authenticationManager = options == null || options == AuthInfo.DEFAULT
        ? SVNWCUtil.createDefaultAuthenticationManager()
        : new AuthInfoManager(options);
    final DefaultSVNRepositoryPool pool = new DefaultSVNRepositoryPool(authenticationManager, options != null ? options.getTunnelProvider() : null);
    pool.setDebugLog(SVNDebugLog.getDefaultLog());
    return new RepositoryPool(pool);
  }

  public static RepositoryPool open(AuthInfo options) {
    return forOptions(options);
  }

  public RepositoryPool(ISVNRepositoryPool pool) {
    this.pool = pool;
  }

  /**
   * The wrapped SVNException is rethrown without being declared, so callers see it unchecked.
   */
  @SneakyThrows
  public SVNRepository getRepository(RefSpec url, boolean verifyIdentity) {
    try {
      return pool.createRepository(url.getSvnUrl(), verifyIdentity);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  public SVNRepository createRepository(RefSpec url, boolean verifyIdentity) {
    return getRepository(url, verifyIdentity);
  }

  /**
   * Closes the pooled sessions; the next request opens fresh ones.
   */
  public void clear() {
    pool.dispose();
  }

  public void close() {
    clear();
  }

  public ISVNRepositoryPool getPool() {
    return pool;
  }

  /**
   * Hands out the user name and password AuthInfo gives for a URL, retrying up to its attempt
   * count, and tells it the user name once accepted. Proxy, trust and timeouts are those of the
   * default manager.
   */
  private static final class AuthInfoManager implements ISVNAuthenticationManager {
    private final AuthInfo info;
    private final ISVNAuthenticationManager fallback = SVNWCUtil.createDefaultAuthenticationManager();
    /**
     * Attempts handed out per realm. getFirstAuthentication resets a realm to 1, and an accepted
     * authentication removes it.
     */
    private final Map attempts = new HashMap();

    AuthInfoManager(AuthInfo info) {
      this.info = info;
    }

    @Override
    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {
      fallback.setAuthenticationProvider(provider);
    }

    @Override
    public ISVNProxyManager getProxyManager(SVNURL url) throws SVNException {
      return fallback.getProxyManager(url);
    }

    @Override
    public TrustManager getTrustManager(SVNURL url) throws SVNException {
      return fallback.getTrustManager(url);
    }

    @Override
    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
      attempts.put(realm, 1);
      final SVNAuthentication authentication = create(kind, url);
      // When AuthInfo has no user name, or no password for a password request, the default manager
      // answers instead.
      return authentication != null ? authentication : fallback.getFirstAuthentication(kind, realm, url);
    }

    @Override
    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
      // With an attempt count of 3, the first request and two next requests come from AuthInfo,
      // and the fourth goes to the default manager. A realm with no entry counts as 0 done.
      final Integer count = (Integer) attempts.get(realm);
      final int done = count == null ? 0 : count;
      if (done < info.getAttemptCount(RefSpec.wrap(url))) {
        attempts.put(realm, done + 1);
        final SVNAuthentication authentication = create(kind, url);
        if (authentication != null) {
          return authentication;
        }
      }
      return fallback.getNextAuthentication(kind, realm, url);
    }

    @Override
    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) throws SVNException {
      if (accepted) {
        attempts.remove(realm);
      }
      // The user name is remembered only for an accepted authentication that carries both a URL
      // and a user name.
      if (accepted && authentication != null && authentication.getURL() != null && authentication.getUserName() != null) {
        info.setUsername(RefSpec.wrap(authentication.getURL()), authentication.getUserName());
      }
      // The default manager is told of every outcome, accepted or not.
      fallback.acknowledgeAuthentication(accepted, kind, realm, errorMessage, authentication);
    }

    @Override
    public void acknowledgeTrustManager(TrustManager manager) {
      fallback.acknowledgeTrustManager(manager);
    }

    @Override
    public boolean isAuthenticationForced() {
      return fallback.isAuthenticationForced();
    }

    @Override
    public int getReadTimeout(SVNRepository repository) {
      return fallback.getReadTimeout(repository);
    }

    @Override
    public int getConnectTimeout(SVNRepository repository) {
      return fallback.getConnectTimeout(repository);
    }

    private SVNAuthentication create(String kind, SVNURL url) {
      final RefSpec location = RefSpec.wrap(url);
      final String userName = info.getUsername(location);
      // Without a user name, no kind of authentication is built from AuthInfo.
      if (userName == null) {
        return null;
      }
      if (ISVNAuthenticationManager.PASSWORD.equals(kind)) {
        final String password = info.getPassword(location);
        return password == null ? null : new SVNPasswordAuthentication(userName, password, false, url, false);
      }
      if (ISVNAuthenticationManager.USERNAME.equals(kind)) {
        return new SVNUserNameAuthentication(userName, false, url, false);
      }
      // Kinds other than password and user name, for example ssh or ssl, are always left to the
      // default manager.
      return null;
    }
  }
}
