package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;

import com.miratra.svngitkit.core.commit.NamePrefix;
import com.miratra.svngitkit.core.commit.RefSpec;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.Location;

import java.io.IOException;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * The svn side of one remote of a GitContext: sessions to its URL, the repository UUID and root,
 * the latest revision on the server and the latest fetched one. UUID, root and fetched revision
 * are kept in the remote's RepoConfig.
 */
public class SvnSession {

  private final RepositoryConfig config;
  private final GitContext context;
  private final RepositoryPool pool;
  /**
   * Read by history() and exposed through isSuspended and setSuspended; it starts true.
   */
  private boolean updateLatest;

  public SvnSession(RepositoryConfig config, GitContext context, RepositoryPool pool) {
    this.config = config;
    this.context = context;
    this.pool = pool;
    // While set, every history handed out is limited to the stored fetched revision.
    this.updateLatest = true;
  }

  public RepositoryConfig getConfig() {
    return config;
  }

  public NamePrefix getRefKind() {
    return getKey();
  }

  public RepositoryConfig getSvnLocation() {
    return config;
  }

  public RepositoryConfig getRefs() {
    return config;
  }

  public RepositoryConfig getRemote() {
    return config;
  }

  public GitContext getGitContext() {
    return context;
  }

  public NamePrefix getKey() {
    return config.getName();
  }

  public NamePrefix getId() {
    return config.getName();
  }

  public NamePrefix getRemoteId() {
    return config.getName();
  }

  public NamePrefix getRepositoryId() {
    return config.getName();
  }

  public NamePrefix getRepoId() {
    return config.getName();
  }

  public NamePrefix getRemoteSpec() {
    return config.getName();
  }

  public RefSpec getUrl() {
    return config.getUrl();
  }

  public RefSpec getLocation() {
    return config.getUrl();
  }

  public RemoteRefs getRemoteLocation() {
    return config.getRemoteLocation();
  }

  /**
   * Each call reads the stored values afresh, so values saved through other sessions are seen.
   */
  @SneakyThrows
  public RepoConfig loadConfig() {
    // The config is keyed by this remote's name within the remotes section, so every session of
    // the same remote reads and writes the same values.
    final RepoConfig repoConfig = new RepoConfig(context.getRepoLocation(), context.getGitRepository().getFS(), context.getRemotes().getSectionName(), new Location(config.getName().toString()));
    try {
      // Both IO and parse failures reach the caller as GitKitException2.
      repoConfig.load();
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } catch (ConfigInvalidException e) {
      throw GitKitException2.wrap(e);
    }
    return repoConfig;
  }

  /**
   * A configured rewrite UUID wins over the stored and the server's. With remote false no server
   * request is made. A UUID fetched from the server is stored.
   */
  public String resolveUuid(boolean remote) {
    final String rewriteUuid = config.getRewriteUuid();
    if (rewriteUuid != null) {
      return rewriteUuid;
    }
    final RepoConfig repoConfig = loadConfig();
    final String storedUuid = repoConfig.getUuid();
    // A stored UUID is returned without contacting the server; with remote false and nothing
    // stored the result is null.
    if (storedUuid != null || !remote) {
      return storedUuid;
    }
    final String fetchedUuid = fetchUuid();
    // A null from the server is returned but not stored, so the next call asks the server again.
    if (fetchedUuid != null) {
      repoConfig.setUuid(fetchedUuid);
      repoConfig.save();
    }
    return fetchedUuid;
  }

  public String getUuid() {
    return resolveUuid(true);
  }

  @SneakyThrows
  public String fetchUuid() {
    try {
      return getRepository().getRepositoryUUID(true);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  public void setUuid(String uuid) {
    final RepoConfig repoConfig = loadConfig();
    repoConfig.setUuid(uuid);
    repoConfig.save();
  }

  public void clearUuid() {
    final RepoConfig repoConfig = loadConfig();
    repoConfig.clearUuid();
    repoConfig.save();
  }

  /**
   * The first server UUID seen is stored, and later ones must match it.
   */
  public void verifyUuid() {
    final RepoConfig repoConfig = loadConfig();
    final String storedUuid = repoConfig.getUuid();
    final String remoteUuid = fetchUuid();
    // A server that reports no UUID passes without any check and without storing anything.
    if (remoteUuid == null) {
      return;
    }
    if (storedUuid == null) {
      repoConfig.setUuid(remoteUuid);
      repoConfig.save();
    } else if (!remoteUuid.equals(storedUuid)) {
      throw new GitKitException2("UUID mismatch: an attempt to work with bad repository");
    }
  }

  /**
   * Candidates: the URL provider's fallback root, then the stored root; either counts only when
   * the remote URL lies within it. Otherwise the server is asked (unless remote is false), and a
   * root fetched for a directly given URL is stored when tryLoadConfig is set.
   */
  public RefSpec resolveRootUrl(boolean tryLoadConfig, boolean remote) {
    // A fetched root is written back only when asked to and only when the remote location reports
    // itself valid.
    final boolean updateConfig = tryLoadConfig && config.getRemoteLocation().isValid();
    RefSpec root = config.getRemoteLocation().getRewriteFallback();
    RepoConfig repoConfig = null;
    // The config is needed either to write the fetched root or to read the stored root when there
    // is no fallback root.
    if (updateConfig || root == null) {
      repoConfig = loadConfig();
    }
    if (root == null) {
      // repoConfig is non-null here, because a null root forced the load above.
      final String storedRoot = repoConfig.getString("reposRoot");
      root = storedRoot == null ? null : RefSpec.parseEncoded(storedRoot);
    }
    // A candidate that does not contain the current URL, such as a root kept from an earlier URL,
    // is ignored and the server decides.
    if (root != null && RefSpec.isWithinPath(root, config.getUrl())) {
      return root;
    }
    if (!remote) {
      return null;
    }
    final RefSpec fetchedRoot = fetchRepositoryRoot();
    if (updateConfig) {
      repoConfig.putString("reposRoot", fetchedRoot.toString());
      repoConfig.save();
    }
    return fetchedRoot;
  }

  public RefSpec getRootUrl() {
    return Log.requireNonNull(resolveRootUrl(true, true));
  }

  public RefSpec findRoot(boolean tryLoadConfig, boolean remote) {
    return resolveRootUrl(tryLoadConfig, remote);
  }

  /**
   * The remote URL's path below the repository root, e.g. "project/trunk".
   */
  public String getRepositoryPath() {
    return RefSpec.relativePath(getRootUrl(), getUrl());
  }

  public String getRootPath() {
    return getRepositoryPath();
  }

  public String getRoot() {
    return getRepositoryPath();
  }

  public void disconnect() {
    // With the stored UUID cleared, the next resolveUuid(true) or verifyUuid takes the server's
    // UUID again and stores it.
    clearUuid();
  }

  /**
   * A new url may lie in another repository, so the stored root is dropped.
   */
  public void refresh() {
    clearRepositoryRoot();
  }

  public void clearRepositoryRoot() {
    final RepoConfig repoConfig = loadConfig();
    repoConfig.clearReposRoot();
    repoConfig.save();
  }

  @SneakyThrows
  public long getHeadRevision() {
    try {
      return getRepository().getLatestRevision();
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  public long getLatestRevision() {
    return getHeadRevision();
  }

  /**
   * The smaller of the stored branches and tags maximums, so it never runs ahead of either; -1
   * when nothing usable is stored. Only with refresh and nothing stored is a value derived from
   * the histories of the refs this remote's layout maps (and then stored).
   */
  public long resolveFetchedRevision(boolean refresh) {
    final RepoConfig repoConfig = loadConfig();
    // A stored -1 on either side wins the min. For example, branches 120 and tags 95 give 95,
    // while branches 120 and tags -1 give -1.
    long fetched = Math.min(repoConfig.getBranchesMaxRev(), repoConfig.getTagsMaxRev());
    if (fetched == -1 && refresh) {
      for (final Object o : context.listTrackedFiles()) {
        final RefSpec2 ref = (RefSpec2) o;
        // Refs that the branch layout of this remote does not map are left out.
        if (config.getBranchSpec().getMappedRef(ref) == null) {
          continue;
        }
        final long refRevision = history(ref).getLastRevision();
        // Across the refs the largest last revision is kept, unlike the min taken over the stored
        // values.
        if (fetched < refRevision) {
          fetched = refRevision;
        }
      }
      if (fetched != -1) {
        setLatestFetched(fetched);
      }
    }
    return fetched;
  }

  public long getLatestFetched() {
    // Compatibility mode decides whether a missing value is rebuilt from the ref histories.
    return resolveFetchedRevision(context.isCompatibilityMode());
  }

  public long getLatestFetchedRevision() {
    return getLatestFetched();
  }

  public long getRevision() {
    return getLatestFetched();
  }

  /**
   * Moves the fetched revision forward only.
   */
  public void setLatestFetched(long revision) {
    // A revision equal to or below the stored one is a no-op; with nothing stored (-1), any
    // revision of 0 or above is written.
    if (resolveFetchedRevision(false) >= revision) {
      return;
    }
    setLatestFetchedLocal(revision);
  }

  public void setRevision(long revision) {
    setLatestFetched(revision);
  }

  /**
   * Stores the fetched revision as given, so unlike setLatestFetched it can move backwards.
   */
  public void setLatestFetchedLocal(long revision) {
    Log.getLogger().info("Updating latest fetched revision for svn-remote \"" + config.getName() + "\" to r" + revision);
    final RepoConfig repoConfig = loadConfig();
    // Both maxima get the same value, so the min in resolveFetchedRevision returns exactly this
    // revision.
    repoConfig.setBranchesMaxRev(revision);
    repoConfig.setTagsMaxRev(revision);
    repoConfig.save();
  }

  /**
   * The revision-to-commit history of a ref of this remote. A UUID failure is logged and the
   * history is keyed without one.
   */
  public RefHistory history(RefSpec2 ref, boolean remote) {
    String uuid;
    try {
      // Both a server failure and a stored-config failure arrive here as GitKitException2.
      uuid = resolveUuid(remote);
    } catch (GitKitException2 e) {
      Log.getLogger().warn(e.getMessage(), e);
      uuid = null;
    }
    final RevisionIndex history = new RevisionIndex(context, uuid, ref.getName());
    // With refresh false this never walks the refs, so it cannot recurse into history.
    if (updateLatest) {
      history.setLimit(resolveFetchedRevision(false));
    }
    return history;
  }

  public RefHistory history(RefSpec2 ref) {
    return history(ref, true);
  }

  public RefHistory historyFor(RefSpec2 ref) {
    return history(ref);
  }

  public RefHistory getHistory(RefSpec2 ref) {
    return history(ref);
  }

  public RefHistory resolveRevision(RefSpec2 ref, boolean remote) {
    return history(ref, remote);
  }

  /**
   * Whether histories handed out are limited to the stored fetched revision.
   */
  public boolean isSuspended() {
    return updateLatest;
  }

  public void setSuspended(boolean updateLatest) {
    this.updateLatest = updateLatest;
  }

  public SVNRepository getRepository() {
    return openRepository(getUrl(), true);
  }

  public SVNRepository openRepository() {
    return getRepository();
  }

  public SVNRepository createRepository() {
    return getRepository();
  }

  public SVNRepository openRepository(RefSpec url, boolean verifyIdentity) {
    // Sessions come from the pool, so reset and close act on every session handed out here.
    return pool.getRepository(url, verifyIdentity);
  }

  public SVNRepository getRepository(RefSpec url, boolean verifyIdentity) {
    return openRepository(url, verifyIdentity);
  }

  public SVNRepository open(RefSpec url, boolean verifyIdentity) {
    return openRepository(url, verifyIdentity);
  }

  public SVNRepository getRepository(Branch branch, boolean verifyIdentity) {
    // The branch path is appended to the remote URL, not to the repository root.
    return openRepository(getUrl().appendPath(branch.getSvnPath()), verifyIdentity);
  }

  public SVNRepository getRepository(String path, boolean verifyIdentity) {
    return openRepository(getUrl().appendPath(path), verifyIdentity);
  }

  /**
   * Whether anything exists at the URL in that revision (-1: the latest).
   */
  @SneakyThrows
  public boolean exists(RefSpec url, long revision, boolean verifyIdentity) {
    final SVNDirEntry entry;
    try {
      // The empty path means the session URL itself, and SVNKit returns null when nothing exists
      // there.
      entry = openRepository(url, verifyIdentity).info("", revision);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
    return entry != null;
  }

  /**
   * Connection failures are logged and reported as false.
   */
  public boolean isReachable() {
    try {
      // The pool may fail with GitKitException2 and the connection test with SVNException; both
      // count as unreachable.
      getRepository().testConnection();
      return true;
    } catch (GitKitException2 e) {
      Log.getLogger().warn(e.getMessage(), e);
      return false;
    } catch (SVNException e) {
      Log.getLogger().warn(e.getMessage(), e);
      return false;
    }
  }

  /**
   * Closes the pooled sessions; the next request connects again.
   */
  public void reset() {
    pool.clear();
  }

  public void close() {
    pool.close();
  }

  @Override
  public String toString() {
    return config.getName() + " (" + config.getUrl() + ")";
  }

  @SneakyThrows
  private RefSpec fetchRepositoryRoot() {
    try {
      // true lets SVNKit connect to obtain the root if the session has not yet connected.
      return RefSpec.wrap(getRepository().getRepositoryRoot(true));
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }
}
