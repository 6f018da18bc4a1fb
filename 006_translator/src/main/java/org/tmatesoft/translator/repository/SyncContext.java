/*
 * Sets up, inspects and removes synchronization for a Subversion repository on local disk. Factory
 * methods open the repository directory as a layout and pair it with a configuration. The methods
 * then check that the directory holds a reachable repository, create one in an empty directory
 * while recording undo steps, and plan one Git location per detected root. They also pick the sync
 * direction from which side already has content, and install or uninstall hooks. Much per-location
 * work is delegated to the translation locations supplied by the superclass. Uninstall takes an
 * exclusive lock and stops the daemon before cleaning up, and the lock is released on every exit
 * from that block.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.fs.FSCommitter;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.cli.ConfigMigrator;
import org.tmatesoft.translator.cli.ConflictOptions;
import org.tmatesoft.translator.cli.ExtraOptions;
import org.tmatesoft.translator.applypatch.ClassPath;
import org.tmatesoft.translator.cli.ConfigureListener;
import org.tmatesoft.translator.cli.SyncOptions;
import org.tmatesoft.translator.undo.DeleteFileUndo;
import org.tmatesoft.translator.undo.UndoLog;
import org.tmatesoft.translator.cli.changes.HooksEntry;
import org.tmatesoft.translator.undo.DeleteDirectoryUndo;
import org.tmatesoft.translator.config.ConfigSection;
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
import org.tmatesoft.translator.hook2.HookInstaller;
import org.tmatesoft.translator.hook2.LayoutResolver;
import org.tmatesoft.translator.hook2.RepositoryAccess;
import org.tmatesoft.translator.hook2.RepositoryDescriptor;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.hook2.SvnRepositoryInitializer;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

/**
 * Svn context.
 *
 */
public class SyncContext extends AbstractRepositoryConfigurator {

  public static final String REF_PREFIX = "refs/svn/";

  static {
    // Runs once when the class loads, so local file-based repositories can be opened by URL before
    // any instance method needs them.
    FSRepositoryFactory.setup();
    FSCommitter.setAutoUnlock(true);
  }

  /**
   * Uses the configuration returned by Config2.forConfiguredAccess.
   */
  @NotNull
  public static SyncContext open(@NotNull final File repository) {
    return open(repository, Config2.forConfiguredAccess());
  }

  @NotNull
  public static SyncContext open(@NotNull final File repository,
                                 @NotNull final Config2 config) {
    return create(RepositoryLayout.open(repository), config);
  }

  @NotNull
  public static SyncContext create(final RepositoryLayout layout,
                                   final Config2 config) {
    return new SyncContext(layout, config);
  }

  private SyncContext(@NotNull final RepositoryLayout layout,
                      @NotNull final Config2 config) {
    super(config, layout);
  }

  @NotNull
  @Override
  public TranslationLocation createLocation(final SvnGitSettings settings,
                                            final LocationOptions options) throws TranslatorException {
    return TranslationLocation.createForLocation(this, RepositoryKey.forRoot(options.getGitRepositoryRootOrFail()), settings, options);
  }

  /**
   * Existence alone is not enough: the directory must be a directory and must open through its
   * repository URL with a successful connection test. A failed test is logged and yields false,
   * and so does a location pattern error.
   */
  public boolean isInStandardDirectory() {
    File directory = getDirectory();
    if (!directory.isDirectory()) {
      return false;
    } else {
      try {
        SVNRepositoryFactory.create(RepositoryLocation.fromFile(directory).getSvnUrl()).testConnection();
        return true;
      } catch (final SVNException e) {
        Logger2.getInstance().logFormatted("SVN repository does not exist: %s", e.getMessage());
      } catch (final PatternException e) {
        Logger2.getInstance().logException(e);
      }

      return false;
    }
  }

  public boolean isSvnRepository() {
    return isInStandardDirectory();
  }

  /**
   * backupPoint collects undo actions so a rollback can remove what this method created; null
   * selects the default log.
   */
  @SneakyThrows
  public void backupActiveConfig(@Nullable UndoLog backupPoint) {
    if (backupPoint == null) {
      backupPoint = UndoLog.DEFAULT;
    }

    File dir = getDirectory();
    // A missing directory is created first, and its deletion is recorded for undo.
    if (!dir.exists()) {
      com.miratra.svngitkit.core.internal.FileUtil.ensureDirectoryExists(dir);
      backupPoint.add(new DeleteFileUndo(dir));
    }

    // A non-empty directory that is not a repository is refused rather than overwritten; an empty
    // one falls through and receives a fresh repository.
    if (hasContent() && !isInStandardDirectory()) {
      throw UsageException.create("'%s' directory already exists and it is not a Subversion repository.", dir);
    }
    if (!isInStandardDirectory()) {
      isMissingDaemon();
      backupPoint.add(new DeleteDirectoryUndo(dir));
    }
  }

  /**
   * Creates a new local repository in a temporary directory, then copies it into the configured
   * directory. The temporary directory is deleted in the finally block whether or not creation
   * succeeded, and SVN errors are rethrown wrapped.
   */
  @SneakyThrows
  public void isMissingDaemon() {
    File directory = this.getDirectory();

    File tmp = null;
    try {
      tmp = SVNFileUtil.createTempDirectory(Version.getInstance().getName());
      SVNRepositoryFactory.createLocalRepository(tmp, null, false, true, false, false, false,
          false, false, true);

      SVNFileUtil.copy(tmp, directory, false, false);
    } catch (SVNException e) {
      throw TranslatorException.wrap(e);
    } finally {
      SVNFileUtil.deleteAll(tmp, true);
    }
  }

  /**
   * Checks a requested starting revision against the repository's youngest revision. Zero or
   * negative means no minimum and returns -1 without opening a session. Example: a minimum of 50
   * with latest 40 throws; with latest 60 it returns 50 unchanged.
   */
  @SneakyThrows
  long validateRevision(final long minimumRevision,
                        @Nullable final RepositoryLocation layoutHint) {
    if (minimumRevision <= 0) {
      return -1;
    }

    SVNRepository tmpRepo = null;
    try {
      tmpRepo = SVNRepositoryFactory.create(SvnRepositoryInitializer.resolveLocation(layoutHint, getDirectory()).getSvnUrl());
      final ConfigSection section = getSettings().getSourceSettings();
      // Access settings are applied to the session only when the source settings file exists;
      // otherwise the session keeps its defaults.
      if (section.getFile().exists()) {
        SvnRepositoryInitializer.configureRepository(tmpRepo, this, SettingsLoader.loadFromConfig(section));
      }
      final long latest = tmpRepo.getLatestRevision();
      if (latest < minimumRevision) {
        throw FormattedException.create(
            "Minimal revision %s exceeds the latest repository revision %s.", minimumRevision, latest);
      }
      return minimumRevision;
    } catch (final SVNException e) {
      throw TranslatorException.wrap(e);
    } finally {
      // The session is closed on success and failure alike; tmpRepo stays null if creating it
      // failed.
      if (tmpRepo != null) {
        tmpRepo.closeSession();
      }
    }
  }

  List<PlannedLocation> collectSubrepositories(final RepositoryLocation layout,
                                            final ConfigureListener listener,
                                            final ConflictPolicy defaultPolicy) throws TranslatorException {
    listener.onDetectingPaths();
    List<PlannedLocation> locations = new ArrayList<PlannedLocation>();
    try {
      List<RepositoryDescriptor> roots = LayoutResolver.create(SvnRepositoryInitializer.resolveLocation(layout, getDirectory()), defaultPolicy).resolve();
      // A single root maps to the name default and the Git directory .git. With several roots,
      // each gets a name unique among those seen and the path git/<name>.git, so a root named
      // project becomes git/project.git if that name is still free.
      if (roots.size() == 1) {
        locations.add(createSingleRepository(roots.get(0)));
      } else {
        Set<String> seenNames = new HashSet<String>();
        for (RepositoryDescriptor root : roots) {
          String locationName = LayoutResolver.uniqueName(seenNames, root.getName());
          seenNames.add(locationName);
          String gitLocation = "git/" + locationName + ".git";
          PlannedLocation syncLocation = new PlannedLocation(this, locationName, gitLocation, root);
          locations.add(syncLocation);
        }
      }
    } finally {
      // The listener is notified even when resolution throws, and receives a read-only view of
      // whatever was planned so far, possibly nothing.
      listener.onMappingConfigured(Collections.unmodifiableList(locations));
    }
    return locations;
  }

  @NotNull
  PlannedLocation createSingleRepository(RepositoryDescriptor location) {
    return new PlannedLocation(this, "default", ".git", location);
  }

  /**
   * Moves configuration from the directory given by getDotSubgitDir to the one given by
   * getSubgitDir. If the old one is still a directory afterwards, garbage collection runs on every
   * translation location.
   */
  public void migrateOldConfig() throws TranslatorException {
    File oldDir = getSettings().getDotSubgitDir();
    File newDir = getSettings().getSubgitDir();
    ConfigMigrator migrator = new ConfigMigrator(this);
    migrator.setSourceDir(oldDir);
    migrator.setTargetDir(newDir);
    migrator.update();
    if (oldDir.isDirectory()) {
      for (TranslationLocation trace : getChangeSets()) {
        trace.runGarbageCollection();
      }
    }
  }

  @NotNull
  @Override
  public RepositoryAccess createLayout() {
    return org.tmatesoft.translator.sync.RepositorySync.create(this, getRepositoryInfo());
  }

  @NotNull
  @Override
  public BaseCommand createConfigureCommand() {
    return new ConfigureTask(this);
  }

  @NotNull
  @Override
  public BaseInstaller createHookStateAlt() {
    return new RebuildTask(this);
  }

  @Override
  public BaseInstaller createMirrorState() {
    return new RebuildTask(this);
  }

  /**
   * Installs the hooks and hook commands unless an existing environment, judged by its recorded
   * revision and whether the hooks are already present, says no install is needed. After an
   * install, a HooksEntry is added to backupPoint so the install can be undone.
   */
  public void writeGitFiles(final UndoLog backupPoint) throws TranslatorException {
    final SvnGitSettings settings = getRepositoryInfo();
    final boolean shared = settings.isShared();
    final String daemonEnvironment = settings.getDaemon().getEnvironment();
    final ClassPath environment = ClassPath.create(getDirectory(), daemonEnvironment);
    final HookInstaller hooks = HookInstaller.createSvnHook(getDirectory(), getContext().getOsType(), settings);
    boolean doInstall = true;
    if (ClassPath.exists(getDirectory(), daemonEnvironment)) {
      final File revision = ClassPath.readRevision(getDirectory(), daemonEnvironment);
      doInstall = BaseInstaller.checkDaemonVersion(revision, hooks.areSvnHooksInstalled());
    }
    if (doInstall) {
      final boolean hooksDebug = settings.isHooksDebug();
      hooks.installSvnHooks(environment, settings.getJvmOptions(), shared, hooksDebug);
      hooks.installSvnHookCommands(environment, settings.getJvmOptions(), settings.getTestHooks(), shared, hooksDebug);
      backupPoint.add(new HooksEntry(getDirectory(), getContext(), settings));
    }
  }

  /**
   * Decides the direction of the first synchronization; mirror-only always means Subversion to
   * Git. Otherwise the first read-only location where exactly one side has content decides.
   * Locations that are not read-only have the configuration file removed from their mapping and
   * are skipped. If no location decides, Subversion to Git is the default.
   */
  @NotNull
  public SyncDirection getSyncDirection(final long minimumRevision,
                                        final boolean mirrorOnly) throws TranslatorException {
    if (mirrorOnly) {
      return SyncDirection.SVN_TO_GIT;
    } else {
      for (final TranslationLocation trace : getChangeSets()) {
        final WorkspaceLayout mapping = trace.getSettings();
        if (!mapping.isReadOnly()) {
          final File svnUrlFile = getSettings().getSubgitConfFile();
          mapping.removeFile(svnUrlFile);
          continue;
        }

        boolean svnHasContent;
        try {
          // Any failure while checking the remote counts as content only when a minimum revision
          // above zero was asked for; for example, minimumRevision 10 counts as content and 0 does
          // not.
          svnHasContent = trace.checkRemote(null).hasContent();
        } catch (Throwable t) {
          svnHasContent = minimumRevision > 0;
        }
        boolean gitHasContent = trace.getUncommittedState().hasContent();
        // Two non-empty sides cannot be reconciled here, so the message tells the user how to
        // rebuild the Git repositories instead.
        if (svnHasContent && gitHasContent) {
          throw FormattedException.create(
              "Both Subversion repository '%s'\nand Git repository '%s'\nare not empty and cannot be synchronized.\n\n" +
                  "Run the following command to rebuild Git repositories from scratch:\n\t%s install %s %s",
              getDirectory(), trace.getGitDir(), Version.getInstance().getScriptName(),
              ExtraOptions.rebuildOption.getName(), getDirectory());
        } else if (svnHasContent) {
          return SyncDirection.SVN_TO_GIT;
        } else if (gitHasContent) {
          return SyncDirection.GIT_TO_SVN;
        }
      }
      return SyncDirection.SVN_TO_GIT;
    }
  }

  @NotNull
  public List<File> getNonWritableSvnFiles() throws TranslatorException {
    // Gathers repository directories that cannot be written, then lets each translation location
    // filter or extend the same list; the elapsed time is logged and a read-only view returned.
    final long start = System.currentTimeMillis();
    final List<File> files = new ArrayList<File>();
    collectSvnFiles(files);

    for (TranslationLocation trace : getChangeSets()) {
      trace.filterFiles(files);
    }
    final long end = System.currentTimeMillis();
    Logger2.getInstance().logFormatted("Non writable svn files lookup took %s milliseconds", end - start);
    return Collections.unmodifiableList(files);
  }

  @NotNull
  private List<File> collectSvnFiles(List<File> nonWritableFiles) {
    // A null argument gets a new list. Four FSFS directories are checked: the parent of the
    // revision file for the youngest revision, the parent of its revision properties file, the
    // revisions directory and the revision properties root.
    if (nonWritableFiles == null) {
      nonWritableFiles = new ArrayList<File>();
    }

    File svnDir = getSettings().getRoot();
    FSFS fsfs = new FSFS(svnDir);
    long latest = 0L;
    // If the youngest revision cannot be read, the error is logged and revision 0 is used for the
    // path lookups below.
    try {
      latest = fsfs.getYoungestRevision();
    } catch (SVNException e) {
      Logger2.getInstance().logException(e);
    }

    File revisionsDir = fsfs.getNewRevisionFile(latest).getParentFile();
    if (!FileUtil.isWritableLocation(revisionsDir)) {
      nonWritableFiles.add(revisionsDir);
    }

    File revPropsDir = fsfs.getNewRevisionPropertiesFile(latest).getParentFile();
    if (!FileUtil.isWritableLocation(revPropsDir)) {
      nonWritableFiles.add(revPropsDir);
    }

    File fsFsFs = fsfs.getDBRevsDir();
    if (!FileUtil.isWritableLocation(fsFsFs)) {
      nonWritableFiles.add(fsFsFs);
    }

    File repoDbDir = fsfs.getRevisionPropertiesRoot();
    if (!FileUtil.isWritableLocation(repoDbDir)) {
      nonWritableFiles.add(repoDbDir);
    }
    return nonWritableFiles;
  }

  @NotNull
  public List<File> getNonWritableGitFiles() throws TranslatorException {
    final long start = System.currentTimeMillis();
    final List<File> files = new ArrayList<File>();
    final SvnGitSettings settings;
    // A TranslatorException while loading settings yields an empty list; any other exception is
    // rethrown.
    try {
      settings = getRepositoryInfo();
    } catch (final Exception e) {
      // the settings may fail to load with a TranslatorException that is not declared
      if (e instanceof TranslatorException) {
        return Collections.emptyList();
      }
      throw e;
    }
    // A location is built for every configured repository in the settings, rather than taken from
    // the superclass list.
    for (final LocationOptions l : settings.getRepositories()) {
      final TranslationLocation trace = createLocation(settings, l);
      trace.filterFiles(files);
    }
    final long end = System.currentTimeMillis();
    Logger2.getInstance().logFormatted("Non writable git files lookup took %s milliseconds", end - start);
    return Collections.unmodifiableList(files);
  }

  /**
   * Calls setPermissions with true for the Subversion-side directories and with false for the
   * Git-side and daemon files. The subgit directory, socket file and socket lock are included only
   * if they exist, while the socket file's parent directory is always included.
   */
  public void deleteRepositoryFiles() {
    final List<File> svnFiles = new ArrayList<File>();
    svnFiles.add(getSettings().getDbDir());
    svnFiles.add(getSettings().getLocksDir());
    svnFiles.add(getSettings().getHooksDir());
    final File subGitDir = getSettings().getSubgitDir();
    if (subGitDir.exists()) {
      svnFiles.add(subGitDir);
    }
    getContext().setPermissions(true, svnFiles.toArray(new File[0]));
    final SvnGitSettings settings = getRepositoryInfo();
    final List<File> gitFiles = new ArrayList<File>();
    gitFiles.add(settings.getLogsDirectory());
    gitFiles.add(settings.getErrorReportFile().getParentFile());
    final File socketsFile = settings.getDaemon().getSocketFile();
    if (socketsFile.exists()) {
      gitFiles.add(socketsFile);
    }
    final File socketLock = PidFile.getLockFile(socketsFile);
    if (socketLock.exists()) {
      gitFiles.add(socketLock);
    }
    gitFiles.add(socketsFile.getParentFile());
    getContext().setPermissions(false, gitFiles.toArray(new File[0]));
  }

  @Override
  public void uninstall(final boolean deleteRepository,
                        SyncOptions options,
                        final ConflictOptions conflictOptions,
                        @Nullable ConflictPolicy policy) throws TranslatorException {
    if (options == null) {
      options = SyncOptions.DEFAULT;
    }

    if (policy == null) {
      policy = ConflictPolicy.DEFAULT;
    }

    if (!isInStandardDirectory()) {
      throw UsageException.create("'%s' is not a Subversion repository.", getDirectory());
    }
    boolean modified = false;
    ExclusiveLock clientLock = null;
    SvnGitSettings settings = null;
    try {
      // Settings come from the active configuration, or else from a legacy one. With neither, no
      // lock is taken and no daemon is contacted, and cleanup runs with null settings.
      if (hasActiveConfig()) {
        settings = getRepositoryInfo();
      } else if (hasLegacyConfig()) {
        settings = SettingsLoader.loadFromSource(ConfigSection.read(getSettings()));
      }
      if (settings != null) {
        clientLock = acquireLock(settings.getDaemon(), conflictOptions, policy);
        if (clientLock == null) {
          throw FormattedException.create("Failed to obtain exclusive lock on '%s'.", getDirectory());
        }
        final DaemonClient client = new DaemonClient(settings.getDaemon(), getSettings().getRoot(), getContext(), policy,
            "uninstall command");
        // The daemon gets up to 30000 ms to stop. If it does not, the method returns without
        // cleanup and without calling either options callback, while the finally block still
        // releases the lock.
        if (!client.shutdown(true, 30 * 1000, conflictOptions)) {
          return;
        }
      }
      EnumSet<CleanupOption> cleanupOptions;
      if (deleteRepository) {
        cleanupOptions = EnumSet.allOf(CleanupOption.class);
      } else {
        cleanupOptions = EnumSet.noneOf(CleanupOption.class);
      }
      cleanup(settings, cleanupOptions, options);
      // The non-short-circuit | makes both calls run; hasChanges also uninstalls the hooks, so it
      // must not be skipped.
      modified |= (hasChanges(settings) | hasPendingDeletes());
    } finally {
      if (clientLock != null) {
        clientLock.release();
      }
    }
    // Repository deletion happens only after the lock has been released.
    if (deleteRepository) {
      modified |= deleteRepositories(settings);
    }
    if (modified) {
      options.onModified();
    } else {
      options.onUnchanged();
    }
  }

  @Override
  protected void writeConfiguration(@NotNull final CancelCheck cancel) throws TranslatorException {
    final SvnGitSettings globals = SettingsLoader.loadFromSource(ConfigSection.read(getSettings()));
    final long minimalRevision = getMinimalRevision(globals);
    for (final TranslationLocation trace : getLocations(globals)) {
      final WorkspaceLayout mapping = trace.getSettings();
      if (!mapping.isReadOnly()) {
        final File svnUrlFile = getSettings().getSubgitConfFile();
        mapping.removeFile(svnUrlFile);
      }
      trace.validateRepositoryLayout(minimalRevision, false);
      if (cancel.isRequested()) {
        writeLocationConfig(globals, getSettings(), trace.getLocation(), null);
      }
    }
  }

  @NotNull
  @Override
  public RepositoryId createRevisionState() {
    // The identity is built from the UUID value that SvnRepositoryInitializer reads from the
    // settings.
    return RepositoryId.fromUuid(SvnRepositoryInitializer.readLocation(getSettings()));
  }

  /**
   * Reports whether the pre-commit hook was installed, checked before anything is removed. It then
   * uninstalls the hooks and removes the post-commit hook file, so calling it changes the
   * repository even when it returns false.
   */
  boolean hasChanges(@Nullable final SvnGitSettings settings) {
    final HookInstaller hooks = HookInstaller.createSvnHook(getDirectory(), getContext().getOsType(), settings);
    final boolean modified = hooks.isHookInstalled(getSettings().getPreCommitHook(getContext().getOsType()));
    hooks.uninstallSvnHooks();
    removeHookFile(getSettings().getPostCommitHook(getContext().getOsType()));
    return modified;
  }
}
