/*
 * Edits the svn submodules configuration file. It loads the current submodule entries with their
 * statuses, then either appends a new entry or rewrites the entries that match a path or name, and
 * saves the result. Settings are applied through the setters before the edit runs, and finishImpl
 * drives the whole flow. Refreshing an entry opens the submodule's own local repository, reads the
 * svn binding of its HEAD through an import callback, and copies location, revision, branch info
 * and url into a ConfigBuilder. When HEAD has no binding, the submodule's single svn remote is
 * used instead.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.ConfigBuilder;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.RepositoryInfo;
import com.miratra.svngitkit.core.internal.SubmoduleConfig;
import com.miratra.svngitkit.core.internal.SubmoduleLayout;
import com.miratra.svngitkit.core.internal.SubmoduleUrl;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SubmoduleConfigurer extends BaseEditor {

  /**
   * path and name select the entries to reconfigure; setPath and setName each clear the other, so
   * at most one of them is set.
   */
  private String path;
  private String name;
  /**
   * branch, url and remote are overrides; a null value leaves the corresponding property unset or
   * unchanged.
   */
  private String branch;
  private String url;
  private String remote;
  /**
   * When true, finishImpl appends a new entry instead of reconfiguring, and applyRemoteState
   * always derives the url through createUpdateInfo.
   */
  private boolean recursive;
  /**
   * Created lazily by getLayout and reused on later calls.
   */
  private SubmoduleLayout layout;

  public SubmoduleConfigurer(GitSvnRepository repository) {
    super(repository);
  }

  @Override
  protected void finishImpl(CommitOption order) {
    // A null config means that no entry matched during reconfiguration, so the file is left
    // untouched.
    SubmoduleConfig config = collectConfigured(loadSubmodules(order));
    if (config != null) {
      saveConfiguration(config);
    }
  }

  @Override
  protected void beginImpl() {
    // Rejects a setup where both selectors are set, a state the setters already prevent.
    Log.assertTrue(path == null || name == null);
  }

  @Override
  protected void init() {
    // setPath(null) also clears name; branch and remote are not reset here.
    setPath(null);
    setRecursive(false);
    setUrl(null);
  }

  public void setPath(String path) {
    this.path = path;
    this.name = null;
  }

  public void setName(String name) {
    this.name = name;
    path = null;
  }

  public void setBranch(String name) {
    branch = name;
  }

  public void setRecursive(boolean value) {
    this.recursive = value;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setRemote(String remote) {
    this.remote = remote;
  }

  @Nullable
  private SubmoduleConfig collectConfigured(@NotNull List<SubmoduleEntry> submodules) {
    SubmoduleConfig result;
    if (recursive) {
      result = addNewSubmodule(submodules);
    } else {
      result = reconfigureExisting(submodules);
    }
    return result;
  }

  private void saveConfiguration(@NotNull SubmoduleConfig config) {
    config.save(context.getLayout().getSubmodulesConfigFile(), context);
  }

  @NotNull
  private List<SubmoduleEntry> loadSubmodules(@NotNull CommitOption commitOption) {
    SubmoduleStatusLoader repository = createRepositoryFor(commitOption);
    return repository.getResult().getEntries();
  }

  @NotNull
  private SubmoduleStatusLoader createRepositoryFor(@NotNull CommitOption mode) {
    // The loader must finish before getResult is read, and checkStatus gives each entry the
    // SubmoduleState that handleStatus later switches on.
    SubmoduleStatusLoader repository = new SubmoduleStatusLoader(context);
    repository.setCheckStatus(true);
    repository.finish(mode);
    return repository;
  }

  // Keeps the existing entries and appends a new one built from url, remote and branch
  @NotNull
  private SubmoduleConfig addNewSubmodule(@NotNull List<SubmoduleEntry> submodules) {
    // The remote is matched against entry paths and the url against entry names, so a clash on
    // either one rejects the add.
    ensureUnique(submodules, remote, url);
    // UNKNOWN is never checked in this path: recursive is true here, so applyRemoteState takes its
    // createUpdateInfo branch.
    return buildConfig(submodules, createDefaultConfig(SubmoduleState.UNKNOWN));
  }

  @NotNull private SubmoduleConfig buildConfig(@NotNull List<SubmoduleEntry> submodules, @NotNull RepositoryInfo addedInfo) {
    SubmoduleConfig config = new SubmoduleConfig();
    // Existing entries keep their order, and the added entry goes last.
    for (SubmoduleEntry entry : submodules) {
      config.add(entry.getEntry());
    }
    config.add(addedInfo);
    return config;
  }

  @NotNull
  private RepositoryInfo createDefaultConfig(@NotNull SubmoduleState state) {
    ConfigBuilder configBuilder = ConfigBuilder.create();

    // Each builder property is set only from a non-null field: branch becomes the url, remote the
    // path and url the name.
    if (branch != null) {
      configBuilder.setUrl(new SubmoduleUrl(branch));
    }
    if (remote != null) {
      configBuilder.setPath(remote);
    }
    if (url != null) {
      configBuilder.setName(url);
    }

    // The url field is passed as the path used in messages, and remote as the value resolved to
    // the local submodule directory.
    return updateRepository(configBuilder, state, url, remote);
  }

  // Replaces the entry matching path or name; returns null if none matches
  @Nullable
  private SubmoduleConfig reconfigureExisting(@NotNull List<SubmoduleEntry> submodules) {
    boolean found = false;
    SubmoduleConfig repository = new SubmoduleConfig();
    for (SubmoduleEntry submoduleEntry : submodules) {
      // Every matching entry is replaced, not only the first one; all other entries are copied
      // unchanged.
      if (matches(submoduleEntry, path, name)) {
        found = true;
        RepositoryInfo reconfiguredEntry = reconfigureSubmodule(submoduleEntry);
        repository.add(reconfiguredEntry);
      } else {
        repository.add(submoduleEntry.getEntry());
      }
    }

    if (!found) {
      Log.getLogger().warn("Couldn't find a submodule to reconfigure");
      return null;
    }
    return repository;
  }

  private RepositoryInfo reconfigureSubmodule(@NotNull SubmoduleEntry submoduleEntry) {
    RepositoryInfo entry = submoduleEntry.getEntry();
    ConfigBuilder builder = ConfigBuilder.from(entry);
    // Overrides are applied first. For SWITCHED or URL_MISMATCH, applyRemoteState calls setUrl
    // again, so a branch override is replaced by the url derived from the remote.
    builder = applyOverrides(builder);
    builder = handleStatus(submoduleEntry.getStatus(), builder, entry.getPath(), entry.getName());
    return builder.build();
  }

  private ConfigBuilder applyOverrides(@NotNull ConfigBuilder builder) {
    if (url != null) {
      builder.setName(url);
    }
    if (branch != null) {
      builder.setUrl(new SubmoduleUrl(branch));
    }
    if (remote != null) {
      builder.setPath(remote);
    }
    return builder;
  }

  @SneakyThrows
  private ConfigBuilder handleStatus(SubmoduleState status, ConfigBuilder builder, String path, String url) {
    // OK keeps only the overrides. NOT_INITIALIZED and NO_HEAD abort the edit, and the checked
    // exception passes through SneakyThrows without a throws clause.
    switch (status) {
      case OK:
        break;

      case NOT_INITIALIZED:
        throw new GitKitException2("Cannot update svn submodule \"" + path + "\": it is not initialized");

      case NO_HEAD:
        throw new GitKitException2("Cannot update svn submodule \"" + path + "\": it has no HEAD commit");

      case SWITCHED:
      case URL_MISMATCH:
        Log.getLogger().warn("Altering svn submodule \"" + path + "\" configuration");
        // The returned RepositoryInfo is discarded; only the changes made on builder are kept.
        updateRepository(builder, status, path, url);
        break;

      case UNKNOWN:
        Log.assertFailed("Status type " + status + " is not supported yet in svn submodule reconfiguration");

      default:
        Log.assertFailed("Unknown status type " + status + " of svn submodule \"" + path + "\"");
        break;
    }
    return builder;
  }

  // Opens the submodule's local repository and fills the builder from its current remote state
  @SneakyThrows
  @NotNull
  private RepositoryInfo updateRepository(ConfigBuilder builder, SubmoduleState status, String path, String url) {
    File local = context.getLayout().toFile(context.getCommitHandlerOrNullCharset().getSubmodulePath(url));
    // A null file aborts the edit before any repository is opened.
    if (local == null) {
      throw new GitKitException2("Attempting to access to " + url + ", not updating such submodule");
    }

    // The opened repository is closed in the finally block whether the import succeeds or throws.
    GitSvnRepository result = GitSvnRepository.open(local, null, context.getOptions());
    try {
      // A one-element array lets the anonymous callback record success, since it cannot assign a
      // captured local.
      final boolean[] success = {false};

      DefaultFilter repository = new DefaultFilter(result);
      // Only HEAD is examined, so the callback reports the binding of the checked-out commit.
      repository.setIncludeHead(true);
      repository.setIncludeOthers(false);
      repository.setCallback(new RevisionImportListener() {
        @Override
        public void onRevisionImported(Location location, Ref2 headRef, CommitId gitRev, long matchedSvnRev, boolean connected, BranchBinding binding, long headSvnRev, boolean headIsClean, boolean hasErrors) {
          if (binding != null) {
            assert location != null;
            assert headSvnRev >= 0;
            // matchedSvnRev is passed as commitsBelow, so any non-zero value makes
            // applyRemoteState reject the submodule as having unpushed commits.
            applyRemoteState(builder, status, location, matchedSvnRev, binding, headSvnRev, path, result);
            success[0] = true;
          }
        }
      });

      repository.finish(CommitOption.DEFAULT);

      // This check runs after finish() triggers the import, so the single-remote fallback is
      // applied only when the HEAD was not bound to a known branch.
      if (!success[0]) {
        addSingleRemote(builder, path, result);
      }

      return builder.build();
    } finally {
      result.close();
    }
  }

  private void addSingleRemote(ConfigBuilder builder, String path, GitSvnRepository result) throws GitKitException2 {
    Collection<RemoteInfo> remotes = result.getRemoteConfig().getRemotes();
    // Exactly one remote is required; for example, zero or two remotes throw with that count in
    // the message.
    if (remotes.size() != 1) {
      throw new GitKitException2("Cannot add repository at " + result.getLayout().getRootDir() + " as a submodule: " +
                                   "its has " + remotes.size() + " svn remotes");
    }

    Iterator<RemoteInfo> iterator = remotes.iterator();
    Log.assertTrue(iterator.hasNext());
    RemoteInfo remoteInfo = iterator.next();
    // Passes zero commits below and a headSvnRev of -1, so the stored revision becomes -1. NO_HEAD
    // means that, when not recursive, applyRemoteState takes the createUpdateInfo branch.
    applyRemoteState(builder, SubmoduleState.NO_HEAD, remoteInfo.getLocation(), 0, remoteInfo.getBranchInfo().getBranchBinding(), -1, path, result);
  }

  @SneakyThrows
  @SuppressWarnings("RedundantIfStatement")
  final void applyRemoteState(ConfigBuilder builder, SubmoduleState state, Location foundLocation, long commitsBelow, BranchBinding binding, long headSvnRev, String path, GitSvnRepository result) {
    if (commitsBelow != 0) {
      throw new GitKitException2("Cannot update svn submodules configuration file: svn submodule \"" + path + "\" has unpushed local commits");
    }
    if (binding == null) {
      throw new GitKitException2("Bad HEAD commit of the svn submodule \"" + path + "\": git branch " + binding + " contradict the repository layout");
    }

    RemoteInfo remoteInfo = findRemote(result, foundLocation);
    BranchInfo branchInfo = remoteInfo.getBranchInfo();

    builder.setRevision(headSvnRev);
    // With an svn remote configured, the binding comes from the metadata's detached branch for
    // this location rather than from HEAD.
    BranchBinding detachedBinding = findDetachedBranch(result, foundLocation, binding);
    builder.setLocation(foundLocation);
    builder.setBranchInfo(branchInfo);
    builder.setBinding(detachedBinding);

    boolean recursiveRC = this.recursive;
    if (recursiveRC) {
      builder.setUrl(createUpdateInfo(remoteInfo));
    } else {
      // Without recursion, URL_MISMATCH stores the remote url as it is, while SWITCHED and NO_HEAD
      // store the url combined with this repository's svn url.
      if (state == SubmoduleState.URL_MISMATCH) {
        builder.setUrl(createPlainInfo(remoteInfo));
      } else {
        Log.assertTrue(state == SubmoduleState.SWITCHED || state == SubmoduleState.NO_HEAD);
        builder.setUrl(createUpdateInfo(remoteInfo));
      }
    }
  }

  // Either a backup remote built from the repository metadata or the remote from the remote config
  @NotNull
  private RemoteInfo findRemote(@NotNull GitSvnRepository repository, @NotNull Location location) {
    if (repository.hasSvnRemoteConfigured()) {
      return new RemoteInfo(repository, location, repository.getMetadata(), "backup-remote");
    }
    return repository.getRemoteConfig().getRemote(location);
  }

  @NotNull
  private BranchBinding findDetachedBranch(GitSvnRepository repository, Location newLocation, BranchBinding binding) throws PatternException {
    if (repository.hasSvnRemoteConfigured()) {
      BranchBinding result = repository.getMetadata().getDetachedBranch(newLocation);
      // A configured svn remote with no detached branch for the location is an error; the code
      // does not fall back to the HEAD binding.
      if (result == null) {
        throw new PatternException("Incorrect detached state of the repsoritory at \"" + repository.getLayout().getRootDir() + "\": no detachedBranch is specified in the config");
      }
      return result;
    }

    return binding;
  }

  @NotNull
  private SubmoduleUrl createUpdateInfo(@NotNull RemoteInfo remoteInfo) {
    // The svn url comes from this editor's SubmoduleLayout, built from its own context, not from
    // the submodule repository.
    RepositoryLocation repositoryLocation = getLayout().getSvnUrl();
    return SubmoduleUrl.create(remoteInfo.getUrl(), repositoryLocation);
  }

  @NotNull
  private SubmoduleUrl createPlainInfo(@NotNull RemoteInfo remoteInfo) {
    return new SubmoduleUrl(remoteInfo.getUrl());
  }

  @NotNull
  private SubmoduleLayout getLayout() {
    if (layout == null) {
      layout = new SubmoduleLayout(context, true);
    }
    return layout;
  }

  @SneakyThrows
  private static void ensureUnique(@NotNull List<SubmoduleEntry> submodules, @Nullable String url, @Nullable String name) {
    if (containsSubmodule(submodules, url, name)) {
      throw new GitKitException2("Cannot create an svn submodule : a submodule with such name or path already exists");
    }
  }

  private static boolean containsSubmodule(@NotNull List<SubmoduleEntry> submodules, @Nullable String path, @Nullable String name) {
    return findSubmodule(submodules, path, name) != null;
  }

  @Nullable
  private static SubmoduleEntry findSubmodule(@NotNull List<SubmoduleEntry> submodules, @Nullable String path, @Nullable String name) {
    for (SubmoduleEntry submoduleEntry : submodules) {
      if (matches(submoduleEntry, path, name)) return submoduleEntry;
    }
    return null;
  }

  private static boolean matches(@NotNull SubmoduleEntry submoduleEntry, @Nullable String path, @Nullable String name) {
    RepositoryInfo entry = submoduleEntry.getEntry();
    // A match on either field is enough, and with both arguments null nothing matches.
    return (path != null && path.equals(entry.getPath())) ||
           (name != null && name.equals(entry.getName()));
  }

}
