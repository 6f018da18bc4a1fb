package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepository;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.svn.util.SVNDebugLog;

public class SvnConnector {

  private final ISVNRepositoryPool pool;
  /**
   * Read once at class load; setting the system property to true turns root detection off for the
   * callback-based authentication manager.
   */
  private static final boolean detectRepositoryRoots = !Boolean.getBoolean("svngitkit.dont-detect-repository-roots-for-authentication");

  static {
    // A static SVNKit setting, so it applies to every DAV session in the JVM, not only this
    // connector's.
    DAVRepository.setRedirectsEnabled(false);
    // svn:// sessions are made by JavaHL's own connector, so no connector factory is passed.
    SVNRepositoryFactoryImpl.setup();
  }

  public static SvnConnector create(SvnSessionCallbacks callbacks) {
    final ISVNAuthenticationManager authenticationManager = createAuthenticationManager(callbacks);
    // Null callbacks mean the default authentication manager and no tunnel provider.
    final ISVNTunnelProvider tunnelProvider = callbacks != null ? callbacks.getTunnelProvider() : null;

    final DefaultSVNRepositoryPool pool = new DefaultSVNRepositoryPool(authenticationManager, tunnelProvider);
    pool.setDebugLog(SVNDebugLog.getDefaultLog());

    return new SvnConnector(pool);
  }

  public SvnConnector(ISVNRepositoryPool pool) {
    this.pool = pool;
  }

  public SVNRepository createRepository(@NotNull RepositoryLocation url, boolean verifyIdentity) {
    try {
      try {
        // The flag is passed as the pool's second argument, which in SVNKit's ISVNRepositoryPool
        // lets the pool hand back a reused session when true.
        return pool.createRepository(url.getSvnUrl(), verifyIdentity);
      } catch (SVNException e) {
        throw GitKitException2.wrap(e);
      }
    } catch (Throwable th) {
      throw rethrow(th);
    }
  }

  public void dispose() {
    pool.dispose();
  }

  public ISVNRepositoryPool getPool() {
    return pool;
  }

  @NotNull
  private static ISVNAuthenticationManager createAuthenticationManager(@Nullable SvnSessionCallbacks callbacks) {
    if (callbacks != null) {
      // Callback-driven credentials, with root detection as set by the system property.
      return new AuthenticationManager(callbacks, detectRepositoryRoots);
    } else {
      // SVNKit's default manager, which reads credentials from the standard Subversion
      // configuration area.
      return SVNWCUtil.createDefaultAuthenticationManager();
    }
  }

  // Rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
    throw (T) th;
  }

  // The connector's steps under the other names their callers use.

  public static SvnConnector open(SvnSessionCallbacks callbacks) {
    return create(callbacks);
  }

  public void close() {
    dispose();
  }

  /**
   * Closes the pooled sessions, so the next request opens fresh connections.
   */
  public void reset() {
    pool.dispose();
  }

  public SVNRepository openRepository(@NotNull RepositoryLocation url, boolean verifyIdentity) {
    return createRepository(url, verifyIdentity);
  }
}
