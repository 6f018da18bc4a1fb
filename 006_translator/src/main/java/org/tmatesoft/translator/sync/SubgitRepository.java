/*
 * Configures and tears down translation for one Git repository on top of
 * AbstractRepositoryConfigurator, with a SubgitLayout as its settings. Instances come only from
 * open or openAt, which reject a Git repository that has a working tree before the private
 * constructor runs. The Subversion UUID is fetched over an SVNRepository session and stored in the
 * uuid file, and createRevisionState combines the repository name, Subversion folder and branch
 * into an id. uninstall takes an exclusive lock, stops the daemon, removes installed files and the
 * db directory, and cleans the configuration only after the lock is released. The getters at the
 * end forward to getSettings().
 */
package org.tmatesoft.translator.sync;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;
import java.util.EnumSet;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.BaseCommand;
import org.tmatesoft.translator.hook2.BaseInstaller;
import org.tmatesoft.translator.hook2.CancelCheck;
import org.tmatesoft.translator.hook2.CleanupOption;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.chook.WorkspaceLayout;
import org.tmatesoft.translator.config.ConfigSection;
import org.tmatesoft.translator.hook2.RepositoryAccess;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.cli.ConflictOptions;
import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.cli.SyncOptions;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * SubGit repository configured in the Git directory of a {@link SubgitLayout}.
 */
public class SubgitRepository extends AbstractRepositoryConfigurator {

  /**
   * This is the Git directory this configurator works on. It is returned by isInStandardDirectory,
   * getGitDirectory and getGitLocation alike.
   */
  @NotNull
  private final RepositoryKey location;

  public static SubgitRepository open(
      @NotNull SubgitLayout layout,
      @NotNull Config2 config
  ) {
    // The key is built from the layout's root dir, so when opened this way the Git directory and
    // the layout root are the same place.
    final RepositoryKey location = RepositoryKey.of(layout.getRootDir());
    return openAt(location, layout, config);
  }

  @SneakyThrows
  public static SubgitRepository openAt(
      @NotNull RepositoryKey location,
      @NotNull SubgitLayout layout,
      @NotNull Config2 config
  ) {
    final WorkspaceLayout hookConfig = config.getGitInspector().inspect(location);
    // A path that is not a Git repository at all passes this check; only a Git repository with a
    // working tree is rejected.
    if (hookConfig.isGitRepository() && !hookConfig.isBare()) {
      throw FormattedException.create("'%s' is not bare Git repository.", location.getPath());
    }

    return new SubgitRepository(location, layout, config);
  }

  /**
   * @param location Git directory of the repository
   * @param layout SubGit layout of the repository
   * @param config configuration passed to the base class
   */
  private SubgitRepository(@NotNull RepositoryKey location, @NotNull SubgitLayout layout, @NotNull Config2 config) {
    super(config, layout);
    this.location = location;
  }

  @NotNull
  public RepositoryKey isInStandardDirectory() {
    return location;
  }

  @Override
  @NotNull
  public TranslationLocation createLocation(SvnGitSettings svnGitSettings, LocationOptions locationOptions) {
    return TranslationLocation.createForRepository(this, svnGitSettings, locationOptions);
  }

  /**
   * Creates {@link BaseCommand} from {@link SubgitRepository}
   */
  public LinkConfig isMissingDaemon() {
    return new LinkConfig(this);
  }

  @Override
  public RepositoryAccess createLayout() {
    return RepositorySync.create(this, getRepositoryInfo());
  }

  @Override
  protected void writeConfiguration(CancelCheck cancel) throws TranslatorException {
    // Settings are reloaded from the repository config section on each call rather than taken from
    // a cached copy.
    final SvnGitSettings settings = SettingsLoader.loadFromConfig(ConfigSection.forRepository(getSettings()));
    for (TranslationLocation tl : collectLocations(settings)) {
      tl.validateRepositoryLayout(-1L, true);
      // Validation runs for every location first, and writeLocation then runs for that location
      // only when cancel.check() returns true.
      if (cancel.check()) {
        this.writeLocation(settings, this.getSettings(), tl.getLocation(), null);
      }
    }
  }

  @Override
  @SneakyThrows
  public RepositoryId createRevisionState() {
    final SvnGitSettings repoConfig = getRepositoryConfig();

    SVNRepository repository = null;
    try {
      // The session is opened first so that writeUuid can create the uuid file before the id is
      // built. The finally block closes the session on every exit, including the wrapped
      // SVNException and GitKitException2 failures.
      repository = openRepository(repoConfig);
      writeUuid(repository);

      final String repoName = getRepositoryKey();
      final String repoUrl = repository.getRepositoryRoot(true).getPath();
      // The folder is the mirror path minus the repository root path, cut by plain length. For
      // example, root path /repos and mirror path /repos/project/trunk give /project/trunk. The
      // mirror path must be at least as long as the root path, or substring throws.
      final String svnFolderName = repoConfig.getRemoteMirror().getPath().substring(repoUrl.length());
      final String svnBranchName = repoConfig.getSingleRepository().getTranslationRoot().toString();

      // For example, name repo, folder /project and branch trunk give repo;/project;trunk, which
      // RepositoryId.fromUuid then turns into the id.
      final String repositoryId = repoName + ";" + svnFolderName + ";" + svnBranchName;
      return RepositoryId.fromUuid(repositoryId);
    } catch (SVNException e) {
      throw FormattedException.wrap(e);
    } catch (GitKitException2 e) {
      throw FormattedException.wrap(e);
    } finally {
      if (repository != null) repository.closeSession();
    }
  }

  public GitSyncCommand createSyncTask() {
    return new GitSyncCommand(this);
  }

  @Override
  public BaseInstaller createMirrorState() {
    // createSyncTask, createMirrorState and, through createHookStateAlt, the hook state all return
    // a new GitSyncCommand for this repository.
    return new GitSyncCommand(this);
  }

  @SneakyThrows
  public void ensureUuid(@NotNull final SvnGitSettings settings) {
    // Checking here means an existing uuid file skips opening a Subversion session at all.
    // writeUuid repeats the check for callers such as createRevisionState that already hold a
    // session.
    final File uuidFile = getSettings().getUuidFile();
    if (!uuidFile.isFile()) {
      FileUtil.ensureDirectory(uuidFile.getParentFile());

      SVNRepository repository = null;
      try {
        repository = openRepository(settings);
        writeUuid(repository);
      } catch (SVNException e) {
        throw FormattedException.wrap(e);
      } catch (GitKitException2 e) {
        throw FormattedException.wrap(e);
      } finally {
        if (repository != null) repository.closeSession();
      }
    }
  }

  private void writeUuid(SVNRepository repository) throws SVNException, GitKitException2 {
    final File uuidFile = getSettings().getUuidFile();
    if (!uuidFile.isFile()) {
      FileUtil.ensureDirectory(uuidFile.getParentFile());

      // getRepositoryUUID(true) forces a connection to the server. The string is written with
      // getBytes(), which uses the platform default charset.
      final String svnUuid = repository.getRepositoryUUID(true);
      FileUtil.writeBytes(getSettings().getUuidFile(), svnUuid.getBytes());
    }
  }

  /**
   * Uninstalls SubGit from this repository, shutting down its daemon first. When {@code removeLinks} is true, all
   * {@link CleanupOption}s apply and the configuration is cleaned up afterwards.
   *
   * @param removeLinks whether to remove everything that SubGit has installed
   */
  @Override
  public void uninstall(boolean removeLinks, SyncOptions options, ConflictOptions conflictOptions, @Nullable ConflictPolicy policy)
      throws TranslatorException {
    // Null options fall back to the DEFAULT instances, so the lock, shutdown and cleanup calls
    // below never receive null.
    if (options == null) options = SyncOptions.DEFAULT;
    if (conflictOptions == null) conflictOptions = ConflictOptions.DEFAULT;
    
    // Active configuration wins over legacy: settings come from getRepositoryInfo() when active,
    // else from the repository config section. With neither present, a UsageException is thrown
    // instead.
    if (hasActiveConfig() || hasLegacyConfig()) {
      SvnGitSettings settings = null;
      ExclusiveLock lock = null;
      try {
        if (hasActiveConfig()) {
          settings = getRepositoryInfo();
        } else if (hasLegacyConfig()) {
          settings = SettingsLoader.loadFromConfig(ConfigSection.forRepository(getSettings()));
        }

        if (settings != null) {
          // The lock is acquired before the daemon is contacted, so the shutdown and file removal
          // run under it. A null lock aborts with a FormattedException.
          lock = acquireLock(settings.getDaemon(), conflictOptions, policy);
          if (lock == null)
            throw FormattedException.create("Failed to obtain exclusive lock on '%s'.", getRepositoryName());

          final DaemonClient client = new DaemonClient(
              settings.getDaemon(),
              getSettings().getRootDir(),
              getContext(),
              policy,
              "uninstall command");

          // When the daemon does not confirm shutdown, the method returns without deleting
          // anything. The finally block still releases the lock, and cleanupConfig is skipped.
          if (!client.shutdown(true, 30000L, conflictOptions)) return;
        }

        // removeLinks selects either every CleanupOption or none, which decides how much
        // uninstallFiles removes.
        if (removeLinks) uninstallFiles(settings, EnumSet.allOf(CleanupOption.class), options);
        else uninstallFiles(settings, EnumSet.noneOf(CleanupOption.class), options);

        hasPendingDeletes();

        // The db directory, which holds the uuid file, is deleted while the lock is still held, so
        // a later ensureUuid fetches the UUID again.
        deleteFileQuietly(getSettings().getDbDir());
      } finally {
        if (lock != null)
          lock.release();
      }

      // cleanupConfig runs only for a full removal, and only after the lock has been released.
      if (removeLinks) cleanupConfig(settings);
    } else {
      throw UsageException.create("'%s' is not a SubGit configured repository.", getRepositoryName());
    }
  }

  /**
   * Creates {@link BaseInstaller} for this repository
   */
  @Override
  public BaseInstaller createHookStateAlt() {
    return createSyncTask();
  }

  /**
   * Creates {@link BaseCommand} for this repository
   */
  @Override
  public BaseCommand createConfigureCommand() {
    return isMissingDaemon();
  }

  /**
   * The Git repository this configurator works on (the name TranslationLocation calls).
   */
  @NotNull
  public RepositoryKey getGitDirectory() {
    return isInStandardDirectory();
  }

  // The names 006 sync.LinkConfig calls on the repository it links (its getSettings()): how Git
  // repositories are opened, which one this is, the Subversion credentials a caller prepared, and
  // the files of its layout (002 twin subgit.DirectoryUtil reads these from getContext()/getConfig()).

  @NotNull
  public org.tmatesoft.translator.chook.GitRepositoryAccess getGitAccess() {
    return getRepositoryFactory();
  }

  @NotNull
  public RepositoryKey getGitLocation() {
    return getGitDirectory();
  }

  @Nullable
  public org.tmatesoft.translator.auth.SvnAuthProvider getSvnAccess() {
    return getSyncAuth();
  }

  /**
   * Called after the configuration was written. The settings are read from the files on every
   * call (getRepositoryInfo()), so no cached state has to be dropped here.
   */
  public void refresh() {
  }

  /**
   * This and the following getters forward to getSettings(), so each path is recomputed on every
   * call rather than stored here.
   */
  @NotNull
  public File getConfigFile() {
    return getSettings().getConfigFile();
  }

  @NotNull
  public File getSubgitDirectory() {
    return getSettings().getSubgitDir();
  }

  @NotNull
  public File getTempDirectory() {
    return getSettings().getTmpDir();
  }

  @NotNull
  public File getLogsDirectory() {
    return getSettings().getLogsDir();
  }

  @NotNull
  public File getLibDirectory() {
    return getSettings().getLibDir();
  }

  @NotNull
  public File getAuthorsFile() {
    return getSettings().getAuthorsFile();
  }

  @NotNull
  public File getPasswdFile() {
    return getSettings().getPasswdFile();
  }

  @NotNull
  public File getSampleDirectory() {
    return getSettings().getSamplesDir();
  }
}
