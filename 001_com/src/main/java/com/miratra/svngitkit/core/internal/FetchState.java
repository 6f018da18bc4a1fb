/*
 * Answers questions about one svn-remote by combining three sources: the RemoteInfo settings, the
 * persisted RepoConfig for the remote's location, and SVN sessions opened through SvnConnector.
 * The UUID, repository root and latest fetched revision are read from the config first, fetched
 * from the server only when missing and allowed, and then saved back, so later calls skip the
 * round trip. Each read builds and loads a new config object; the only mutable field is
 * updateLatest, which decides whether commit ranges built here get the stored fetched revision.
 * SVN and config failures surface as GitKitException2 without a throws clause.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.internal.cursor.BatchLogSource;
import com.miratra.svngitkit.core.internal.cursor.BufferedLogSource;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.RepositoryTarget;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

public class FetchState {

  /**
   * Supplies the config storage, the working refs and the compatibility mode.
   */
  private final GitSvnRepository gitSvnRepository;
  private final RemoteInfo remoteInfo;
  private final SvnConnector connector;
  /**
   * Starts true, so commit ranges are stamped with the stored fetched revision until a caller
   * turns it off.
   */
  private boolean updateLatest;

  public FetchState(RemoteInfo remoteInfo, GitSvnRepository gitSvnRepository, SvnConnector connector) {
    this.gitSvnRepository = gitSvnRepository;
    this.remoteInfo = remoteInfo;
    this.connector = connector;

    this.updateLatest = true;
  }

  @NotNull
  public Location getLocation() {
    return remoteInfo.getLocation();
  }

  @NotNull
  public RemoteInfo getRemoteInfo() {
    return remoteInfo;
  }

  @NotNull
  public RepositoryLocation getUrl() {
    return remoteInfo.getUrl();
  }

  public long getRemoteLatestRevision() {
    // Passes true as the connector flag, the same as getRemoteRepository.
    return fetchRemoteLatestRevision(true);
  }

  public long getFetchedRevision() {
    // The repository's compatibility mode is used as the refresh flag, so it decides whether a
    // missing stored revision is rebuilt from the working refs.
    return resolveFetchedRevision(gitSvnRepository.isCompatibilityMode());
  }

  @Nullable
  public String getUuid() {
    return resolveUuid(true);
  }

  @Nullable
  public String resolveUuid(boolean remote) {
    // A configured rewriteUUID wins over both the stored and the server UUID, and no config is
    // loaded then.
    final String rewriteUuid = remoteInfo.getRewriteUuid();
    if (rewriteUuid != null) {
      return rewriteUuid;
    }
    // Caching is on, so a UUID fetched from the server is written to the config for later calls.
    return loadUuid(true, remote);
  }

  /**
   * Each call builds and loads a fresh RepoConfig, so values saved by other calls are seen.
   * IOException and ConfigInvalidException surface as GitKitException2.
   */
  @NotNull
  public RepoConfig loadConfig() {
    try {
      final RepoConfig repoConfig = new RepoConfig(gitSvnRepository, getLocation());
      try {
        repoConfig.load();
        return repoConfig;
      } catch (IOException e) {
        throw GitKitException2.wrap(e);
      } catch (ConfigInvalidException e) {
        throw GitKitException2.wrap(e);
      }
    } catch (Throwable th) {
      throw rethrow(th);
    }
  }

  public boolean canConnect() {
    try {
      // A GitKitException2 or SVNException from opening the session or from the test itself is
      // logged as a warning and reported as false.
      getRemoteRepository().testConnection();
      return true;
    } catch (GitKitException2 e) {
      Log.getLogger().warn(e.getMessage(), e);
      return false;
    } catch (SVNException e) {
      Log.getLogger().warn(e.getMessage(), e);
      return false;
    }
  }

  @NotNull
  public RepositoryLocation getRootUrl() {
    return Log.requireNonNull(resolveRootUrl(true, true));
  }

  public long getMinLastRevision() {
    final Collection<Ref2> refs = gitSvnRepository.listWorkingFiles();
    // -1 means no value yet; the loop keeps the smallest last revision over all working refs, and
    // no refs gives -1.
    long latestFetchedRevision = -1;
    for (Ref2 ref : refs) {
      final CommitRange branch = getCommitRange(ref);
      final long max = branch.getLastRevision();
      // A ref whose last revision is -1 leaves the sentinel in place, so the next ref replaces it:
      // last revisions -1, 50, 40 give 40, while 120, 95, 130 give 95.
      if (latestFetchedRevision == -1 || latestFetchedRevision > max) {
        latestFetchedRevision = max;
      }
    }

    return latestFetchedRevision;
  }

  @NotNull
  public String getRelativeRootPath() {
    return toRelativePath(getRootUrl());
  }

  public long resolveFetchedRevision(boolean refresh) {
    final RepoConfig repoConfig = loadConfig();
    // The lower of the branches and tags maxima, e.g. 80 and 75 give 75; either one at -1 gives -1
    // when the other is non-negative.
    final long persistentFetchedRevision = Math.min(repoConfig.getBranchesMaxRev(), repoConfig.getTagsMaxRev());

    long fetchedRevision = persistentFetchedRevision;
    // Only when nothing is stored and refresh is set, the value is rebuilt as the highest last
    // revision among the working refs.
    if (fetchedRevision == -1 && refresh) {
      final Collection<Ref2> refs = gitSvnRepository.listWorkingFiles();
      for (Ref2 ref : refs) {
        // Refs that no ref spec of the remote's layout covers do not count toward this remote's
        // revision.
        if (remoteInfo.getBranchInfo().findRefSpecForPath(ref) == null) {
          continue;
        }

        // getCommitRange may call resolveFetchedRevision(false) itself; refresh false there means
        // that inner call never reaches this loop.
        final CommitRange branch = getCommitRange(ref);
        final long refMaxRev = branch.getLastRevision();
        if (fetchedRevision < refMaxRev) {
          fetchedRevision = refMaxRev;
        }
      }

      if (fetchedRevision != -1) {
        // Saves the rebuilt value so later calls read it from the config; updateFetchedRevision
        // writes only if it is above what is stored.
        updateFetchedRevision(fetchedRevision);
      }
    }

    return fetchedRevision;
  }

  @Nullable
  public RepositoryLocation resolveRootUrl(boolean tryLoadConfig, boolean remote) {
    // The config is written back only when the scope reports deletion and tryLoadConfig is set; it
    // is also loaded when the scope has no new target.
    final boolean updateConfig = tryLoadConfig && isScopeDeleted();
    RepositoryLocation reposRoot = remoteInfo.getScope().getNewTarget();
    RepoConfig repoConfig = null;
    if (updateConfig || reposRoot == null) {
      repoConfig = loadConfig();
    }

    if (reposRoot == null) {
      // repoConfig is non-null here because a null reposRoot forced the load above.
      reposRoot = repoConfig.getReposRoot();
    }

    // A local candidate is returned only if the remote URL lies within it; otherwise the server is
    // asked.
    if (reposRoot != null && PathUtils.isWithinPath(reposRoot, remoteInfo.getUrl())) {
      return reposRoot;
    }

    // With remote false no session is opened, and null means no usable root is known locally.
    if (!remote) {
      return null;
    }

    final RepositoryLocation fetchedRoot = fetchRepositoryRoot();
    if (updateConfig) {
      // repoConfig is non-null here because updateConfig forced the load above.
      repoConfig.setReposRoot(fetchedRoot);
      repoConfig.save();
    }
    return fetchedRoot;
  }

  private boolean isScopeDeleted() {
    final Scope scope = remoteInfo.getScope();
    return scope.isDeleted();
  }

  public void clearRepositoryRoot() {
    final RepoConfig repoConfig = loadConfig();
    // Afterwards the config no longer supplies a root, so resolveRootUrl asks the server unless
    // the scope has a new target that contains the remote URL.
    repoConfig.clearReposRoot();
    repoConfig.save();
  }

  public long fetchRemoteLatestRevision(boolean verifyRepositoryUuid) {
    try {
      final SVNRepository repository = getRepository(verifyRepositoryUuid);

      try {
        // Opens a session on the remote URL and asks it for HEAD; SVN errors are wrapped as
        // GitKitException2.
        return repository.getLatestRevision();
      } catch (SVNException e) {
        throw GitKitException2.wrap(e);
      }
    } catch (Throwable th) {
      throw rethrow(th);
    }
  }

  public void verifyUuid() throws GitKitException2 {
    // Check repository UUID to protect from bad repository
    final RepoConfig repoConfig = loadConfig();
    final String configUuid = repoConfig.getUuid();
    // Always asks the server, even when rewriteUUID is configured.
    final String remoteUuid = fetchUuid();

    // No UUID from the server skips the check; the first known UUID is stored, and any later
    // different one raises an error.
    if (remoteUuid == null) {
      return;
    }
    if (configUuid == null) {
      repoConfig.setUuid(remoteUuid);
      repoConfig.save();
    } else if (!remoteUuid.equals(configUuid)) {
      throw new GitKitException2("UUID mismatch: an attempt to work with bad repository");
    }
  }

  public String fetchUuid() {
    try {
      final SVNRepository repository = getRemoteRepository();
      try {
        // true forces a connection, so the UUID comes from the server rather than from the
        // session's cache.
        return repository.getRepositoryUUID(true);
      } catch (SVNException e) {
        throw GitKitException2.wrap(e);
      }
    } catch (Throwable th) {
      throw rethrow(th);
    }
  }

  public void clearUuid() {
    final RepoConfig repoConfig = loadConfig();
    repoConfig.clearUuid();
    repoConfig.save();
  }

  @NotNull
  public SVNRepository getRemoteRepository() {
    return getRepository(true);
  }

  @NotNull
  public SVNRepository getUncachedRepository() {
    return getRepository(false);
  }

  /**
   * A null entry from info at the root of location means nothing exists there at that revision.
   * SVN errors surface as GitKitException2.
   */
  public boolean hasRevision(@NotNull RepositoryLocation location, long revision, boolean verifyRepositoryUuid) {
    try {
      // The location itself is opened, so info with the empty path queries its root at the given
      // revision; the boolean goes to the connector.
      final SVNRepository repository = openRepository(location, verifyRepositoryUuid);

      SVNDirEntry svnDirEntry;
      try {
        svnDirEntry = repository.info("", revision);
      } catch (SVNException e) {
        throw GitKitException2.wrap(e);
      }

      return svnDirEntry != null;
    } catch (Throwable th) {
      throw rethrow(th);
    }
  }

  @NotNull
  public SVNRepository openRepository(@NotNull String path, boolean verifyIdentity) {
    // The relative path is appended to the remote's URL before the session is opened.
    return openRepository(getUrl().appendPathWithFlag(path, false), verifyIdentity);
  }

  @NotNull
  public SVNRepository openRepository(@NotNull BranchBinding binding, boolean verifyIdentity) {
    // Opens the binding's SVN pattern under the remote's URL.
    return openRepository(getUrl().appendPathWithFlag(binding.getSvnPattern(), false), verifyIdentity);
  }

  @NotNull
  public SVNRepository openRepository(@NotNull RepositoryLocation url, boolean verifyIdentity) {
    return connector.createRepository(url, verifyIdentity);
  }

  @NotNull
  public CommitRange getCommitRange(@NotNull Ref2 ref) {
    return getCommitRange(ref, true);
  }

  /**
   * UUID failures reported as GitKitException2 are logged, and the range is built with a null UUID.
   * Any other exception propagates.
   */
  @NotNull
  public CommitRange getCommitRange(@NotNull Ref2 ref, boolean remote) {
    String uuid;
    try {
      uuid = resolveUuid(remote);
    } catch (Exception e) {
      // resolveUuid throws GitKitException2 without declaring it
      if (!(e instanceof GitKitException2)) {
        throw rethrow(e);
      }
      Log.getLogger().warn(e.getMessage(), e);
      uuid = null;
    }
    final RevisionHistory refImport = new RevisionHistory(gitSvnRepository, uuid, ref);
    // refresh false reads only the stored value, so stamping never scans the working refs or
    // recurses into this method.
    if (updateLatest) {
      refImport.setRevision(resolveFetchedRevision(false));
    }
    return refImport;
  }

  public void setUpdateLatest(boolean updateLatest) {
    this.updateLatest = updateLatest;
  }

  public boolean isUpdateLatest() {
    return updateLatest;
  }

  @NotNull
  private String toRelativePath(@NotNull RepositoryLocation url) {
    return PathUtils.relativePath(url, getUrl());
  }

  public void updateFetchedRevision(long fetchedRevision) {
    // A value not above the stored one, e.g. 90 when 100 is stored, is dropped; with -1 stored any
    // non-negative value is written.
    final long latestFetchedRevision = resolveFetchedRevision(false);
    if (latestFetchedRevision >= fetchedRevision) {
      return;
    }
    storeFetchedRevision(fetchedRevision);
  }

  public void storeFetchedRevision(long fetchedRevision) {
    try {
      Log.getLogger().info("Updating latest fetched revision for svn-remote \"" + remoteInfo.getLocation() + "\" to r" + fetchedRevision);

      // Loads its own config and sets both maxima to the same value, so the minimum read by
      // resolveFetchedRevision returns exactly this revision.
      final RepoConfig repoConfig = new RepoConfig(gitSvnRepository, remoteInfo.getLocation());
      try {
        repoConfig.load();

        repoConfig.setBranchesMaxRev(fetchedRevision);
        repoConfig.setTagsMaxRev(fetchedRevision);

        repoConfig.save();
      } catch (ConfigInvalidException e) {
        throw GitKitException2.wrap(e);
      } catch (IOException e) {
        throw GitKitException2.wrap(e);
      }
    } catch (Throwable th) {
      throw rethrow(th);
    }
  }

  @NotNull
  public BufferedLogSource<RevisionEntry> openLog(long rangeStart, long rangeEnd, long minLastRevision, long maxLastRevision, IdentityResolver logParser, boolean includePaths, int limit) {
    final RepositoryLocation unversionedUrl = getRemoteInfo().getBareUrl();
    final RepositoryLocation versionedUrl = getRemoteInfo().getUrl();
    // A positive fetched revision pins the versioned URL to that revision; 0 or -1 fall back to
    // HEAD.
    final long repoLatestRevision = getFetchedRevision();
    final RepositoryTarget versionedTarget = repoLatestRevision > 0 ? RepositoryTarget.atRevision(versionedUrl, repoLatestRevision) : RepositoryTarget.ofHead(versionedUrl);
    // May contact the server and store the UUID when none is stored and no rewriteUUID is set.
    final String verifiableUuid = getUuid();
    // The bare URL is the old URL when the scope has one, otherwise the current one, without its
    // user part.
    return new BatchLogSource(connector, rangeStart, rangeEnd, versionedTarget, unversionedUrl, verifiableUuid, getRelativeRootPath(), minLastRevision, maxLastRevision, logParser, includePaths, limit);
  }

  public void setUuid(String uuid) {
    final RepoConfig repoConfig = loadConfig();
    repoConfig.setUuid(uuid);
    repoConfig.save();
  }

  // The state above under the other names its callers use.

  @NotNull
  public SVNRepository createRepository() {
    return getRemoteRepository();
  }

  @NotNull
  public SVNRepository getSvnRepository() {
    return getRemoteRepository();
  }

  @NotNull
  public SVNRepository getSharedRepository() {
    return getRemoteRepository();
  }

  public boolean exists(@NotNull RepositoryLocation location, long revision, boolean verifyRepositoryUuid) {
    return hasRevision(location, revision, verifyRepositoryUuid);
  }

  @Nullable
  public RepositoryLocation findRepositoryRoot(boolean tryLoadConfig, boolean remote) {
    return resolveRootUrl(tryLoadConfig, remote);
  }

  @Nullable
  public RepositoryLocation resolveUrl(boolean tryLoadConfig, boolean remote) {
    return resolveRootUrl(tryLoadConfig, remote);
  }

  @NotNull
  public RepositoryLocation getRoot() {
    return getRootUrl();
  }

  @NotNull
  public String getRootPath() {
    return getRelativeRootPath();
  }

  @NotNull
  public String getRelativePath() {
    return getRelativeRootPath();
  }

  @NotNull
  public String getPath() {
    return getRelativeRootPath();
  }

  @NotNull
  public RepositoryLocation getSvnUrl() {
    return getUrl();
  }

  public boolean isReachable() {
    return canConnect();
  }

  public long getHeadRevision() {
    return getRemoteLatestRevision();
  }

  public long getLatestRevision() {
    return getRemoteLatestRevision();
  }

  public long getLatestFetchedRevision() {
    return getFetchedRevision();
  }

  public long getRevision() {
    return getFetchedRevision();
  }

  public long resolveRevision(boolean refresh) {
    return resolveFetchedRevision(refresh);
  }

  public void setLatestFetchedRevision(long fetchedRevision) {
    updateFetchedRevision(fetchedRevision);
  }

  public void setRevision(long fetchedRevision) {
    updateFetchedRevision(fetchedRevision);
  }

  @NotNull
  public CommitRange getRange(@NotNull Ref2 ref) {
    return getCommitRange(ref);
  }

  @NotNull
  public CommitRange getBranchState(@NotNull Ref2 ref) {
    return getCommitRange(ref);
  }

  @NotNull
  public CommitRange getRefState(@NotNull Ref2 ref) {
    return getCommitRange(ref);
  }

  @NotNull
  public RemoteInfo getRemote() {
    return getRemoteInfo();
  }

  @NotNull
  public RemoteInfo getConfig() {
    return getRemoteInfo();
  }

  @NotNull
  public Location getRemoteName() {
    return getLocation();
  }

  @Nullable
  public String getStoredUuid() {
    return resolveUuid(false);
  }

  public void invalidate() {
    // Clears only the stored UUID; the stored root and fetched revisions stay.
    clearUuid();
  }

  /**
   * Whether a commit range built here also gets the stored fetched revision written to it.
   */
  public boolean isWriteEnabled() {
    return isUpdateLatest();
  }

  public void setWriteEnabled(boolean writeEnabled) {
    setUpdateLatest(writeEnabled);
  }

  public long getMinimalRevision() {
    return getMinLastRevision();
  }

  @NotNull
  public SVNRepository openRepository() {
    // Unlike getRepository(), passes false as the connector flag.
    return getUncachedRepository();
  }

  @NotNull
  public SVNRepository getRepository() {
    return getRemoteRepository();
  }

  // Rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
    throw (T) th;
  }

  @NotNull
  private SVNRepository getRepository(boolean verifyRepositoryUuid) {
    // Every session getter without an explicit URL ends here and opens the remote's current URL.
    return openRepository(getUrl(), verifyRepositoryUuid);
  }

  @Nullable
  private String loadUuid(boolean cache, boolean remote) {
    // Config first, then the server only when remote is set; a UUID fetched from the server is
    // saved only when cache is set.
    final RepoConfig repoConfig = loadConfig();
    final String cachedUuid = repoConfig.getUuid();

    if (cachedUuid != null) {
      return cachedUuid;
    }

    if (!remote) {
      return null;
    }

    final String fetchedUuid = fetchUuid();

    if (fetchedUuid != null && cache) {
      repoConfig.setUuid(fetchedUuid);
      repoConfig.save();
    }

    return fetchedUuid;
  }

  @NotNull
  private RepositoryLocation fetchRepositoryRoot() {
    try {
      try {
        // true forces a connection so the root is read from the server.
        return RepositoryLocation.wrap(getRemoteRepository().getRepositoryRoot(true));
      } catch (SVNException e) {
        throw GitKitException2.wrap(e);
      }
    } catch (Throwable th) {
      throw rethrow(th);
    }
  }
}
