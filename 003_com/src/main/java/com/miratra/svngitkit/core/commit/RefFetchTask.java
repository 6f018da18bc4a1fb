/*
 * Creates and configures the local repository for one SVN prefix. The constructors store the
 * remote location, fetch options, prefix and settings, and applyOptions takes createOnly from the
 * settings' isCreateIntermediate. perform can stop early when a remote for the prefix already
 * exists. Otherwise it builds a RepositoryConfig, can check that the SVN server is reachable, and
 * initializes the repository. It then writes the settings, a snapshot location and any non-zero
 * timeout or retry value into the ref store, and saves once at the end.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.fetch.Location;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BasicRemoteLocation;
import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RemoteRefs;
import com.miratra.svngitkit.core.internal.RepositoryConfig;
import com.miratra.svngitkit.core.internal.SvnSession;

import lombok.SneakyThrows;

public class RefFetchTask extends AbstractSvnOperation {

  /**
   * Replaced with a new instance, not mutated, by setRepositoryUrl.
   */
  private RemoteRefs repositoryBuilder;
  private final BranchSpec repositoryOptions;
  private final NamePrefix revision;

  private GitSvnSettings options;

  private boolean createOnly;
  private boolean checkReachable;
  private boolean skipExisting;
  private String uuid;
  private String layout;
  private boolean useCache;
  private boolean verbose;
  private boolean overwrite;
  private int timeout;
  private int retries;

  public RefFetchTask(GitContext context, RefSpec scope, BranchSpec fetchOptions, NamePrefix layoutOptions, GitSvnSettings localOptions) {
    // The scope becomes the first part of a BasicRemoteLocation whose second part stays null until
    // setRepositoryUrl fills it.
    this(context, new BasicRemoteLocation(scope, null), fetchOptions, layoutOptions, localOptions);
  }

  public RefFetchTask(GitContext context, RemoteRefs remoteRefs, BranchSpec fetchOptions, NamePrefix layoutOptions, GitSvnSettings localOptions) {
    super(context);

    this.repositoryBuilder = remoteRefs;
    this.repositoryOptions = fetchOptions;
    this.revision = layoutOptions;
    this.options = localOptions;

    // Runs after options is assigned. It sets options again and derives createOnly from
    // isCreateIntermediate.
    applyOptions(localOptions);
  }

  @Override
  protected void beforePerform() {
    // These four values feed the RepositoryConfig built in perform, so each goes through Log.check
    // first.
    Log.check(repositoryBuilder);
    Log.check(repositoryBuilder.getUrl());
    Log.check(repositoryOptions);
    Log.check(revision);
  }

  @Override
  @SneakyThrows
  public void perform(SyncListener listener) {
    // The skip happens before anything is built or contacted, so an existing remote for the prefix
    // leaves the repository untouched.
    if (skipExisting) {
      if (repository.getRemotes().findRemoteFor(revision) != null) {
        return;
      }
    }

    RepositoryConfig git = new RepositoryConfig(revision, repositoryBuilder, repositoryOptions, uuid, useCache);

    if (checkReachable) {
      // The session is opened only for the reachability test. Initialization below goes ahead
      // without it.
      SvnSession remoteSession = repository.createRemoteSession(git);
      boolean reachable = remoteSession.isReachable();
      if (!reachable) {
        throw new GitKitException2("Not creating repository at " + repository.getRepoLocation().getWorkTree().getAbsolutePath() + ": SVN repository is unreachable");
      }
    }

    repository.initialize(git, verbose, createOnly, layout, options);

    GitConfigFile configFile = repository.getRefStore();
    // Every value is set on configFile before the single save call at the end.
    configFile.saveSettings(options);
    configFile.setSnapshot(new Location(revision.toString()), overwrite);

    // Zero means unset, so the default from init takes effect only when GitContext.debugLevel is
    // non-zero.
    if (timeout != 0) {
      configFile.setSmartgitFormat(timeout);
    }

    if (retries != 0) {
      configFile.setSubgitFormat(retries);
    }

    configFile.save();
  }

  /**
   Set to {@code true} to fail if the SVN repository is unreachable.
   */
  public void setCreateOnly(boolean checkReachable) {
    this.checkReachable = checkReachable;
  }

  /**
   If a remote for the prefix already exists, do nothing.
   */
  public void setSkipExisting(boolean statusOnly) {
    this.skipExisting = statusOnly;
  }

  /**
   Replace the repository location; requires a {@link BasicRemoteLocation}.
   */
  public void setRepositoryUrl(RefSpec url) {
    Log.check(repositoryBuilder instanceof BasicRemoteLocation);
    // Keeps the current first part and replaces the second part with url.
    repositoryBuilder = new BasicRemoteLocation(repositoryBuilder.getUrl(), url);
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public void setUseCache(boolean createCache) {
    // Stores into createOnly, which perform passes to repository.initialize. applyOptions also
    // sets it.
    this.createOnly = createCache;
  }

  public void setLayout(String layout) {
    this.layout = layout;
  }

  public void setUseCacheFlag(boolean useCache) {
    // Sets useCache, which goes into the RepositoryConfig built in perform.
    this.useCache = useCache;
  }

  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  public void setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public void setRetries(int retries) {
    this.retries = retries;
  }

  @Override
  protected void init() {
    // setCreateOnly here clears checkReachable. createOnly and overwrite are not reset by init.
    setCreateOnly(false);
    setSkipExisting(false);
    setUuid(null);
    setLayout(null);
    setUseCacheFlag(false);
    setVerbose(false);
    // The timeout and retry defaults come from GitContext's static debugLevel and traceLevel.
    setTimeout(GitContext.debugLevel);
    setRetries(GitContext.traceLevel);
  }

  private void applyOptions(GitSvnSettings options) {
    this.options = options;
    setUseCache(this.options.isCreateIntermediate());
  }
}
