package org.tmatesoft.translator.hook2;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.cli.ConflictOptions;
import org.tmatesoft.translator.cli.SyncOptions;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A configured repository opened on a platform: its file layout ({@link #getSettings()}), the
 * settings loaded from its active configuration ({@link #getRepositoryInfo()}), the translation
 * locations those settings name, and the tasks that configure, install, mirror and uninstall it.
 * {@link org.tmatesoft.translator.repository.SyncContext} is the one kept inside a Subversion
 * repository, {@link org.tmatesoft.translator.sync.SubgitRepository} the one kept inside a Git
 * mirror.
 * <p>
 * Several callers ask for the same member under other names; those are the delegating methods
 * placed after the member they stand for.
 */
public abstract class AbstractRepositoryConfigurator {

    @NotNull
    private final Config2 context;
    @NotNull
    private final RepositoryInfo settings;

    protected AbstractRepositoryConfigurator(@NotNull Config2 context, @NotNull RepositoryInfo settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * The platform the repository is opened on.
     */
    @NotNull
    public Config2 getContext() {
        return context;
    }

    /**
     * The file layout of the repository.
     */
    @NotNull
    public RepositoryInfo getSettings() {
        return settings;
    }

    @NotNull
    public File getDirectory() {
        return getSettings().getRoot();
    }

    @NotNull
    public File getRepositoryRoot() {
        return getDirectory();
    }

    @NotNull
    public File getRepositoryName() {
        return getDirectory();
    }

    @NotNull
    public File getRepositoryDirectory() {
        return getDirectory();
    }

    public boolean isDirectory() {
        return getDirectory().isDirectory();
    }

    /**
     * True when the repository directory exists and holds at least one entry.
     */
    public boolean hasContent() {
        // listFiles answers null for a missing or unreadable directory; both count as having no
        // content.
        File[] children = getDirectory().listFiles();
        return children != null && children.length > 0;
    }

    /**
     * True once install has written the active configuration.
     */
    public boolean hasActiveConfig() {
        // The active configuration is the run config file. The user-edited one is getConfigFile.
        return getSettings().getRunConfigFile().isFile();
    }

    /**
     * True when the user-edited configuration exists, i.e. the repository has been configured.
     */
    public boolean hasLegacyConfig() {
        return getSettings().getConfigFile().isFile();
    }

    public boolean isConfigured() {
        // Configured only means the user configuration exists. Installation is told by
        // hasActiveConfig.
        return hasLegacyConfig();
    }

    /**
     * Settings loaded from the active configuration; each call reads the file again, so changes
     * written in between are seen.
     */
    @NotNull
    public SvnGitSettings getRepositoryInfo() {
        // Nothing is cached, and every alias below reads the file again. A caller that needs one
        // consistent view should keep the returned object.
        return SettingsLoader.loadFromConfig(getSettings().getTargetSettings());
    }

    @NotNull
    public SvnGitSettings getRepositoryConfig() {
        return getRepositoryInfo();
    }

    @NotNull
    public SvnGitSettings getRepositorySettings() {
        return getRepositoryInfo();
    }

    @NotNull
    public SvnGitSettings getSvnGitSettings() {
        return getRepositoryInfo();
    }

    @NotNull
    public SvnGitSettings loadSettings() {
        return getRepositoryInfo();
    }

    /**
     * The text of the user-edited configuration; part of the repository id, so editing the
     * configuration gives the repository another id.
     */
    @NotNull
    public String getRepositoryKey() throws TranslatorException {
        File configFile = getSettings().getConfigFile();
        try {
            // The whole text is used, so any edit, even to whitespace, gives another key. A read
            // failure surfaces as TranslatorException.
            return SVNFileUtil.readFile(configFile);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * The translation location of one repository entry of the settings.
     */
    @NotNull
    public abstract TranslationLocation createLocation(@NotNull SvnGitSettings settings,
                                                       @NotNull LocationOptions options) throws TranslatorException;

    @NotNull
    public TranslationLocation createTranslationLocation(@NotNull SvnGitSettings settings,
                                                         @NotNull LocationOptions options) throws TranslatorException {
        return createLocation(settings, options);
    }

    /**
     * One location per repository entry of the settings, in their order.
     */
    @NotNull
    public List<TranslationLocation> getLocations(@NotNull SvnGitSettings settings) throws TranslatorException {
        List<TranslationLocation> locations = new ArrayList<TranslationLocation>();
        // Empty settings give an empty list. A failure on any entry aborts the whole list.
        for (LocationOptions options : settings.getRepositories()) {
            locations.add(createLocation(settings, options));
        }
        return locations;
    }

    @NotNull
    public List<TranslationLocation> collectLocations(@NotNull SvnGitSettings settings) throws TranslatorException {
        return getLocations(settings);
    }

    @NotNull
    public List<TranslationLocation> createLocations(@NotNull SvnGitSettings settings) throws TranslatorException {
        return getLocations(settings);
    }

    @NotNull
    public List<TranslationLocation> listLocations(@NotNull SvnGitSettings settings) throws TranslatorException {
        return getLocations(settings);
    }

    /**
     * The locations of the active configuration.
     */
    @NotNull
    public List<TranslationLocation> getChangeSets() throws TranslatorException {
        // The active configuration is read again on each call.
        return getLocations(getRepositoryInfo());
    }

    /**
     * The lowest minimal revision any location of the settings asks for, or -1 when none asks for
     * one.
     */
    public long getMinimalRevision(@NotNull SvnGitSettings settings) {
        // -1 means none. Only positive values compete, so 0 or a negative entry never wins.
        // Example: entries 0, 50, 20 give 20; entries 0 and -1 give -1.
        long minimal = -1;
        for (LocationOptions options : settings.getRepositories()) {
            long revision = options.getMinimalRevision();
            if (revision > 0 && (minimal < 0 || revision < minimal)) {
                minimal = revision;
            }
        }
        return minimal;
    }

    /**
     * Access to the repository for the daemon.
     */
    @NotNull
    public abstract RepositoryAccess createLayout();

    @NotNull
    public RepositoryAccess getRepositoryAccess() {
        return createLayout();
    }

    /**
     * The task that configures the repository.
     */
    @NotNull
    public abstract BaseCommand createConfigureCommand();

    @NotNull
    public BaseCommand createSyncState() {
        return createConfigureCommand();
    }

    /**
     * The task that installs translation into the configured repository.
     */
    @NotNull
    public abstract BaseInstaller createHookStateAlt();

    @NotNull
    public BaseInstaller createSyncInstaller() {
        return createHookStateAlt();
    }

    @NotNull
    public BaseInstaller createStorage() {
        return createHookStateAlt();
    }

    /**
     * The task that installs a read-only mirror.
     */
    public abstract BaseInstaller createMirrorState();

    @NotNull
    public RepositoryLogQuery createCommand() {
        return new RepositoryLogQuery(this);
    }

    /**
     * The id this repository is registered under.
     */
    @NotNull
    public abstract RepositoryId createRevisionState() throws TranslatorException;

    @NotNull
    public RepositoryId getRepositoryId() throws TranslatorException {
        return createRevisionState();
    }

    /**
     * Writes the active configuration of every location.
     */
    protected abstract void writeConfiguration(@NotNull CancelCheck cancel) throws TranslatorException;

    /**
     * Removes translation from the repository: stops its daemon, cleans up, and with
     * deleteRepository also deletes what install created.
     */
    public abstract void uninstall(boolean deleteRepository,
                                   @Nullable SyncOptions options,
                                   @Nullable ConflictOptions conflictOptions,
                                   @Nullable ConflictPolicy policy) throws TranslatorException;

    /**
     * Takes the exclusive lock of the repository daemon, waiting while another process holds it.
     */
    @Nullable
    public ExclusiveLock acquireLock(@NotNull DaemonOptions daemon,
                                     @Nullable ConflictOptions conflictOptions,
                                     @Nullable ConflictPolicy policy) throws TranslatorException {
        // Cancellation is checked once, before the lock is asked for. A null policy skips the
        // check.
        if (policy != null) {
            policy.checkCancelled();
        }
        return new PidFile(daemon.getPidFile()).getLock();
    }

    /**
     * Removes the mirror's Git hooks from every location of the settings and cleans it up; null
     * settings leave nothing to clean.
     */
    protected void cleanup(@Nullable SvnGitSettings settings,
                           @NotNull EnumSet<CleanupOption> cleanupOptions,
                           @NotNull SyncOptions options) throws TranslatorException {
        // With no settings, no locations are known, so no hooks are removed and options is told
        // nothing.
        if (settings == null) {
            return;
        }
        for (TranslationLocation location : getLocations(settings)) {
            // Hooks come off before the data. Each location reports either removed or already
            // removed. An exception stops the locations that remain.
            location.uninstallGitHooks();
            if (location.cleanupSvnData(cleanupOptions)) {
                options.repositoryRemoved(location.getGitDir());
            } else {
                options.repositoryAlreadyRemoved(location.getGitDir());
            }
        }
    }

    protected void uninstallFiles(@Nullable SvnGitSettings settings,
                                  @NotNull EnumSet<CleanupOption> cleanupOptions,
                                  @NotNull SyncOptions options) throws TranslatorException {
        cleanup(settings, cleanupOptions, options);
    }

    /**
     * Deletes the run-time files install left in the repository (active configuration, daemon pid
     * file, temporary files); true when any existed.
     */
    protected boolean hasPendingDeletes() {
        // |= keeps all three deletions running; a true from the first does not skip the others.
        boolean deleted = false;
        deleted |= deleteFileQuietly(getSettings().getRunDir());
        deleted |= deleteFileQuietly(getSettings().getDaemonPidFile());
        deleted |= deleteFileQuietly(getSettings().getTmpDir());
        return deleted;
    }

    /**
     * Deletes the program directory with its configuration and logs; true when it existed.
     */
    protected boolean deleteRepositories(@Nullable SvnGitSettings settings) {
        // settings is not consulted here; the whole program directory is deleted.
        return deleteFileQuietly(getSettings().getSubgitDir());
    }

    protected boolean cleanupConfig(@Nullable SvnGitSettings settings) {
        return deleteRepositories(settings);
    }

    /**
     * Removes the message file that the installed hooks name beside the given hook.
     */
    protected void removeHookFile(@Nullable File hookFile) {
        // A null hook file deletes nothing. The message file is looked for in the hook's own
        // directory.
        deleteFileQuietly(hookFile == null ? null : new File(hookFile.getParentFile(), HookInstaller.POST_COMMIT_MESSAGE_FILE));
    }

    /**
     * Deletes a file or a directory tree; a failure is logged, not thrown. True when it existed.
     */
    protected boolean deleteFileQuietly(@Nullable File file) {
        // A null or missing file returns false without touching anything.
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            // Throwable is caught, so even errors are only logged. A true result then means the
            // file existed, not that it is gone.
            SVNFileUtil.deleteAll(file, true);
        } catch (Throwable th) {
            Logger2.getInstance().logException(th);
        }
        return true;
    }

    /**
     * The platform under the name TranslationLocation uses (its "runtime environment").
     */
    @NotNull
    public Config2 getEnvironment() {
        return getContext();
    }

    /**
     * How the platform opens Git repositories (file system or the git command line).
     */
    @NotNull
    public org.tmatesoft.translator.chook.GitRepositoryAccess getRepositoryFactory() {
        return getContext().getAccess();
    }

    /**
     * Stops the daemon of this repository (the shutdown command; install does the same before it
     * replaces the daemon): true when it stopped or was not running.
     */
    public boolean shutdown(boolean force, long timeoutMillis,
                            @Nullable ConflictOptions reporter,
                            @Nullable ConflictPolicy monitor) throws TranslatorException {
        final org.tmatesoft.translator.daemon.DaemonClient client = new org.tmatesoft.translator.daemon.DaemonClient(
                getRepositoryConfig().getDaemon(), getDirectory(), getContext(), monitor, "shutdown command");
        return client.shutdown(force, timeoutMillis, reporter);
    }

    /**
     * The file layout of the repository, under the name the config migration uses.
     */
    @NotNull
    public RepositoryInfo getRepository() {
        return getSettings();
    }

    /**
     * The licence violations found by the last licence check, with the date of that check (the
     * repository's report file; 002 twin: AbstractRepository.createLockFile).
     */
    @NotNull
    public org.tmatesoft.translator.util.RegistrationManager createLock() {
        final org.tmatesoft.translator.util.RegistrationManager registration =
                new org.tmatesoft.translator.util.RegistrationManager(getSettings().getReportDir());
        // Loaded before it is returned, so callers see the report file as it is now.
        registration.load();
        return registration;
    }

    @NotNull
    public org.tmatesoft.translator.util.RegistrationManager getLock() {
        return createLock();
    }

    /**
     * Writes one sample script that the installation ships (a class path resource) into the
     * samples directory of the repository and makes it executable (004 chook.SampleScriptsInstaller).
     */
    public void installSample(@NotNull String resourcePath,
                              @NotNull org.tmatesoft.translator.cli.LibraryInstallation installation,
                              @NotNull org.tmatesoft.translator.util.MessageCatalog messages) throws TranslatorException {
        final byte[] content = installation.readResource(resourcePath);
        // A missing resource reaches writeSample as null and is reported there.
        writeSample(resourcePath, content == null ? null : new java.io.ByteArrayInputStream(content));
    }

    /**
     * Writes a sample script (null: missing from the program) into the samples directory under the
     * last segment of its resource path and makes it executable.
     */
    private void writeSample(@NotNull String resourcePath, @Nullable java.io.InputStream content) throws TranslatorException {
        if (content == null) {
            throw TranslatorException.create("Sample script '%s' is missing from the program.", resourcePath);
        }
        final File samplesDir = getSettings().getSamplesDir();
        // Only the part after the last '/' names the file, e.g. "x/y/name" gives "name". Without
        // any '/', lastIndexOf gives -1 and the whole path is used.
        final File target = new File(samplesDir, resourcePath.substring(resourcePath.lastIndexOf('/') + 1));
        try {
            // Missing directories are created, and an existing sample is replaced, so a repeat run
            // overwrites the earlier copy.
            java.nio.file.Files.createDirectories(samplesDir.toPath());
            java.nio.file.Files.copy(content, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw TranslatorException.wrap(e);
        }
        // Permissions are set only after the copy succeeds; a failed copy throws before this line.
        getContext().setPermissions(true, target);
    }

    /**
     * An svn session to the repository the settings translate (the local one unless they name a
     * URL), authenticated as SvnRepositoryInitializer does it.
     */
    @NotNull
    public org.tmatesoft.svn.core.io.SVNRepository openRepository(@NotNull SvnGitSettings settings) throws TranslatorException {
        try {
            final org.tmatesoft.svn.core.io.SVNRepository repository = org.tmatesoft.svn.core.io.SVNRepositoryFactory.create(
                    SvnRepositoryInitializer.createLocation(settings, getDirectory()).getSvnUrl());
            // Authentication is set up before the session is handed out.
            SvnRepositoryInitializer.configureRepository(repository, this, settings);
            return repository;
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Writes the active configuration of one location into its Git repository (after an optional
     * cleanup step), as install does for every location. A Git repository that install has not
     * created yet (the Subversion side's first install) gets it when it is created
     * (TranslationLocation.createGitRepository).
     */
    protected void writeLocation(@NotNull SvnGitSettings settings, @NotNull RepositoryInfo layout,
                                 @NotNull LocationOptions location, @Nullable Runnable cleanup) throws TranslatorException {
        // Cleanup runs before the location is built, even when that location then proves
        // uninitialized.
        if (cleanup != null) {
            cleanup.run();
        }
        final TranslationLocation translationLocation = createLocation(settings, location);
        // An uninitialized Git repository is skipped here; it gets its configuration when it is
        // created.
        if (translationLocation.isInitialized()) {
            translationLocation.writeHookConfig(false, null, null);
        }
    }

    protected void writeLocationConfig(@NotNull SvnGitSettings settings, @NotNull RepositoryInfo layout,
                                       @NotNull LocationOptions location, @Nullable Runnable cleanup) throws TranslatorException {
        writeLocation(settings, layout, location, cleanup);
    }

    /*
     * The run's Subversion credentials (import's command-line options) and licence data.
     */

    @Nullable
    private org.tmatesoft.translator.auth.AuthConfiguration authentication;
    @Nullable
    private org.tmatesoft.translator.config.RepositorySettings licenseConfig;

    public void setAuthentication(@Nullable org.tmatesoft.translator.auth.AuthConfiguration authentication) {
        this.authentication = authentication;
    }

    /**
     * The credentials given on the command line, or the default ones.
     */
    @NotNull
    public org.tmatesoft.translator.auth.AuthConfiguration getAuthStorage() {
        // Never null: DEFAULT when no credentials were set.
        return authentication == null ? org.tmatesoft.translator.auth.AuthConfiguration.DEFAULT : authentication;
    }

    /**
     * The licence data the running task has loaded.
     */
    public void setLicenseConfig(@Nullable org.tmatesoft.translator.config.RepositorySettings licenseConfig) {
        this.licenseConfig = licenseConfig;
    }

    public void applyLicense(@Nullable org.tmatesoft.translator.config.RepositorySettings licenseConfig) {
        setLicenseConfig(licenseConfig);
    }

    /**
     * The user configuration file (subgit/config) of the repository, read.
     */
    @NotNull
    public org.tmatesoft.translator.config.ConfigSection getLicenseFile() {
        final org.tmatesoft.translator.config.ConfigSection config = new org.tmatesoft.translator.config.ConfigSection(getSettings(),
                org.tmatesoft.translator.config.ProjectContext.openGitConfig(getSettings().getConfigFile(), getSettings().getRoot()));
        // Loaded before it is returned.
        config.load();
        return config;
    }

    /*
     * The committers report the licence committer check counts into, and the Subversion
     * credentials a caller prepared for the run (002 twin AbstractRepository.setAuthProvider /
     * getAuthProvider; null until set).
     */

    @Nullable
    private org.tmatesoft.translator.auth.SvnAuthProvider syncAuth;

    /**
     * The committers report of this repository (its committers file).
     */
    @NotNull
    public org.tmatesoft.translator.util.SyncErrorStore getAuthorsMapping() {
        // A new, unloaded store on each call. getCommitterReport returns the loaded form.
        return new org.tmatesoft.translator.util.SyncErrorStore(getSettings().getCommittersFile());
    }

    public void setSyncAuth(@Nullable org.tmatesoft.translator.auth.SvnAuthProvider syncAuth) {
        this.syncAuth = syncAuth;
    }

    @Nullable
    public org.tmatesoft.translator.auth.SvnAuthProvider getSyncAuth() {
        return syncAuth;
    }

    /**
     * Writes the sample scripts the program ships (authors, credentialHelper) into the samples
     * directory of the repository and makes them executable (repository.ConfigureTask; the 002
     * twin is SvnGitRepository.copySamples).
     */
    public void copySamples() throws TranslatorException {
        // Both scripts are read as class path resources. A missing one gives a null stream, which
        // try-with-resources tolerates, and writeSample then reports it as missing.
        for (String resource : new String[]{org.tmatesoft.translator.util.MessageCatalog.AUTHORS_SCRIPT_PATH,
                org.tmatesoft.translator.util.MessageCatalog.CREDENTIAL_HELPER_SCRIPT_PATH}) {
            try (java.io.InputStream in = AbstractRepositoryConfigurator.class.getResourceAsStream(resource)) {
                writeSample(resource, in);
            } catch (java.io.IOException e) {
                throw TranslatorException.wrap(e);
            }
        }
    }

    /**
     * Clears the licence report of this repository when configure sets it up or a rebuild starts
     * it over (repository.ConfigureTask, RebuildTask; 002 twin AbstractRepository.clearLicenseStore
     * in the same slots). The Subversion hooks are installed by install itself
     * (SyncContext.writeGitFiles, with its undo entry): hooks written by configure would run
     * before any translation is installed.
     */
    public void installHooks() throws TranslatorException {
        // Only the licence report file is removed; no hook is written here.
        deleteFileQuietly(getSettings().getLicenseReportFile());
    }

    /*
     * The licence tasks run on this repository (their callers' names): registration
     * (cli.ProductTexts, BaseInstaller), unregistration (cli.UnregisterProcess), the licence check
     * (daemon.LicenseCheckTask, RegistrationTask) and the committers count (LicenseCheckTask).
     */

    @NotNull
    public RegistrationTask createProcessState() {
        return new RegistrationTask(this);
    }

    @NotNull
    public org.tmatesoft.translator.cli.ActivateCommand createHookState() {
        return new org.tmatesoft.translator.cli.ActivateCommand(this);
    }

    @NotNull
    public LicenseChecker createBuildState() {
        return new LicenseChecker(this);
    }

    @NotNull
    public org.tmatesoft.translator.daemon.CommitterCheck createDaemonSettings() {
        return new org.tmatesoft.translator.daemon.CommitterCheck(this);
    }

    /**
     * The Git repository the configurator works on (sync.RepositorySync opens it for a run):
     * the Git repository of the single configured location, else the repository directory itself
     * (SubgitRepository keeps its own key).
     */
    @NotNull
    public org.tmatesoft.translator.chook.RepositoryKey getGitDirectory() {
        final java.util.Set<LocationOptions> repositories = getRepositoryInfo().getRepositories();
        // With exactly one location, the key is that location's Git root. With none or several,
        // the key is the repository directory.
        if (repositories.size() == 1) {
            return org.tmatesoft.translator.chook.RepositoryKey.forRoot(repositories.iterator().next().getGitRepositoryRootOrFail());
        }
        return org.tmatesoft.translator.chook.RepositoryKey.of(getDirectory());
    }

    /*
     * The install and sync steps of BaseInstaller and its tasks (sync.GitSyncCommand,
     * repository.RebuildTask) run on this repository (002 twin: AbstractRepository).
     */

    /**
     * Records the install state the installer decided on: the repository format this version
     * installs, the user configuration made the active one (the installer has checked its
     * changes), then the configuration of every location when the check asks for it (002 twin
     * setInstallStatus). The undo log is the one the install runs under.
     */
    public void recordState(@Nullable org.tmatesoft.translator.undo.UndoLog undoLog, @NotNull CancelCheck cancel) throws TranslatorException {
        // Format first, then the user configuration copied over the active one. writeConfiguration
        // comes last, so it runs after the active configuration has been replaced.
        RepositoryFormat.current.write(getSettings().getFormatFile());
        com.miratra.svngitkit.core.internal.FileUtil.copyFileInto(getSettings().getConfigFile(), getSettings().getRunConfigFile());
        writeConfiguration(cancel);
    }

    /**
     * The undo log the running task records its changes in (002 twin setLayout/getRollback). The
     * configurator keeps none: the tasks hand their undo log to each step that records into it.
     */
    public void setUndoLog(@Nullable org.tmatesoft.translator.undo.UndoLog undoLog) {
    }

    /**
     * Reads the active configuration again before a run uses it (002 twin loadLayout/clearCache),
     * so a broken configuration fails here.
     */
    public void prepareRepository() throws TranslatorException {
        // The result is discarded; the call only makes a broken configuration fail now rather than
        // mid-run.
        getRepositoryInfo();
    }

    /**
     * Installs the binaries of the running program into the repository's library directory when
     * the ones there are missing or older, and reports it (as the 002 shared daemon start does).
     * Returns the versions before and after, or null when nothing was installed (the binaries are
     * current, or the program does not run from jar files).
     */
    @Nullable
    public VersionPair checkVersion(@NotNull org.tmatesoft.translator.cli.ExtendedTranslationListener reporter) throws TranslatorException {
        final org.tmatesoft.translator.cli.LibraryInstallation running =
                org.tmatesoft.translator.cli.LibraryInstallation.fromSession(getContext());
        // When the program is not running from jar files there is nothing to install, and nothing
        // is reported.
        if (running == null) {
            return null;
        }
        final File libDir = getSettings().getLibDir();
        final org.tmatesoft.translator.cli.LibraryInstallation installed =
                org.tmatesoft.translator.cli.LibraryInstallation.fromFile(libDir);
        // Captured before updateIfStale may replace the installed binaries.
        final org.tmatesoft.translator.util.Version oldVersion = installed == null ? null : installed.getPlatform();
        if (!running.updateIfStale(libDir)) {
            return null;
        }
        final org.tmatesoft.translator.util.Version newVersion = running.getPlatform();
        // With no previous binaries, this is reported as a fresh version rather than an upgrade.
        if (oldVersion != null) {
            reporter.onVersionOutdated(oldVersion, newVersion);
        } else {
            reporter.onVersion(newVersion);
        }
        return new VersionPair(oldVersion, newVersion);
    }

    /**
     * The latest revision of the Subversion repository the settings translate (002 twin
     * getHeadRevision).
     */
    public long getLatestRevision(@NotNull SvnGitSettings settings) throws TranslatorException {
        final org.tmatesoft.svn.core.io.SVNRepository repository = openRepository(settings);
        try {
            return repository.getLatestRevision();
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            // Closed in every case, including when getLatestRevision fails.
            repository.closeSession();
        }
    }

    /**
     * The location of settings that have a single repository entry, or null when they have none.
     */
    @Nullable
    public TranslationLocation findLocation(@NotNull SvnGitSettings settings) throws TranslatorException {
        final LocationOptions options = settings.getSingleRepository();
        return options == null ? null : createLocation(settings, options);
    }

    /**
     * Deletes the temporary files a run left in the repository.
     */
    public void cleanupRepository() {
        deleteFileQuietly(getSettings().getTmpDir());
    }

    /**
     * The licence and registration data of the repository (its info file), read.
     */
    @NotNull
    public org.tmatesoft.translator.config.RepositorySettings loadLicenseConfig() {
        return org.tmatesoft.translator.config.RepositorySettings.forFile(getContext(), getSettings().getInfoFile());
    }

    @NotNull
    public org.tmatesoft.translator.config.RepositorySettings getLicenseConfig() {
        return loadLicenseConfig();
    }

    @NotNull
    public org.tmatesoft.translator.config.RepositorySettings getLicenseDetails() {
        return loadLicenseConfig();
    }

    @NotNull
    public org.tmatesoft.translator.config.RepositorySettings getConfig() {
        return loadLicenseConfig();
    }

    /**
     * The format the repository was installed with (002 twin getFormat).
     */
    @NotNull
    public RepositoryFormat getLicenseState() throws TranslatorException {
        // Nothing installed yet (no format recorded, no active configuration): nothing to check,
        // as the 002 twin AbstractInstaller skips a missing format.
        if (!getSettings().getFormatFile().isFile() && !hasActiveConfig()) {
            // Only when both files are missing. If either exists, the format file is read.
            return RepositoryFormat.current;
        }
        return RepositoryFormat.read(getSettings().getFormatFile());
    }

    /**
     * The version of the binaries installed into the repository, or null when none are.
     */
    @Nullable
    public org.tmatesoft.translator.util.Version getBinaryVersion() {
        return org.tmatesoft.translator.util.Version.loadFrom(getSettings().getLibDir());
    }

    /**
     * The Git repository of a location is where its translation lives; a configuration that moves
     * it elsewhere cannot be activated on the fly (002 twin AbstractRepository.checkLocationChanges).
     */
    public static void migrateLocation(@NotNull SvnGitSettings settings, @NotNull RepositoryInfo layout,
                                       @NotNull LocationOptions newOptions, @NotNull LocationOptions oldOptions) throws TranslatorException {
        final File oldGitDir = resolveGitDir(layout, oldOptions);
        final File newGitDir = resolveGitDir(layout, newOptions);
        // Only a change between two given roots is refused; adding or dropping a root passes.
        // File.equals compares path text, so "a/../b" and "b" count as different.
        if (oldGitDir != null && newGitDir != null && !oldGitDir.equals(newGitDir)) {
            throw org.tmatesoft.translator.util.FormattedException.create("Unable to activate configuration file '%s':\n" +
                    "Git repository of '%s' location can't be changed on the fly ('%s' to '%s').\n" +
                    "Revert the changes and rerun the command, or force rebuild with '--rebuild' option.",
                    layout.getConfigFile(), newOptions.getLocationId(), oldGitDir, newGitDir);
        }
    }

    @Nullable
    private static File resolveGitDir(@NotNull RepositoryInfo layout, @NotNull LocationOptions options) {
        File gitDir = options.getGitRepositoryRoot();
        if (gitDir == null) {
            return null;
        }
        if (!gitDir.isAbsolute()) {
            // A relative root resolves against the repository root, not the working directory.
            // Example: "git" under "/srv/repo" gives "/srv/repo/git".
            gitDir = new File(layout.getRoot(), gitDir.getPath());
        }
        return gitDir.getAbsoluteFile();
    }

    /*
     * The same licence tasks under the names hook2.SyncTask and RegistrationTask use.
     */

    @NotNull
    public org.tmatesoft.translator.daemon.CommitterCheck getDaemonInfo() {
        return createDaemonSettings();
    }

    @NotNull
    public LicenseChecker getLicenseStore() {
        return createBuildState();
    }

    @NotNull
    public SyncTask createCacheState() {
        return new SyncTask(this);
    }

    /**
     * The expiry dates of the repository's registration that an install reports: the evaluation
     * end recorded in the licence data; no expiry is known for an early access build.
     */
    @NotNull
    public LicenseInfo getLicenseInfo() {
        // Only the trial end is known; the second date is always null here.
        return new LicenseInfo(loadLicenseConfig().getTrialEnd(), null);
    }

    /**
     * Refuses: no registration key is made for a repository that has none registered (the licence
     * check stays in force).
     */
    @NotNull
    public org.tmatesoft.translator.license.License createTrialLicense() throws TranslatorException {
        final java.util.List<org.tmatesoft.translator.license.LicenseViolation> violations =
                new ArrayList<org.tmatesoft.translator.license.LicenseViolation>();
        // One NO_LICENSE violation, dated now. This method always throws.
        violations.add(new org.tmatesoft.translator.license.LicenseViolation(
                org.tmatesoft.translator.license.ViolationType.NO_LICENSE, new java.util.Date(), false,
                "No registration key is registered for the repository at '%s'.", getDirectory()));
        throw new org.tmatesoft.translator.util.InvalidRegistrationException(null, violations);
    }

    /**
     * The committers report of this repository, read (daemon.CommitterCheck; 004 twin
     * RepositoryConfig.getSyncErrorStore).
     */
    @NotNull
    public org.tmatesoft.translator.util.SyncErrorStore getCommitterReport() {
        final org.tmatesoft.translator.util.SyncErrorStore report = getAuthorsMapping();
        // Loaded, unlike the store getAuthorsMapping returns.
        report.load();
        return report;
    }

    /**
     * Hands the commits made since the date in the given direction (UNKNOWN: on either side,
     * GIT_TO_SVN: in Git) in every location of the active settings to the handler
     * (daemon.CommitterCheck; 002 twin AbstractRepository.collectGlobalCommitters/
     * collectGitCommitters).
     */
    public void countCommitters(@NotNull java.util.Date since, @NotNull org.tmatesoft.translator.chook.SyncDirection direction,
                                @NotNull org.tmatesoft.translator.chook.CommitHandler handler) throws TranslatorException {
        // The active settings are read again. Locations are visited in configuration order, and an
        // exception stops the ones that remain.
        for (TranslationLocation location : getLocations(getRepositoryInfo())) {
            location.countCommitters(since, direction, handler);
        }
    }

    /*
     * The registration data of an installed repository, under the names cli.ActivateCommand and
     * RegistrationTask use (002 twin AbstractRepository.hasProperties).
     */

    /**
     * True once install has written the licence and registration data of the repository (its
     * info file).
     */
    public boolean hasBackupConfig() {
        return getSettings().getInfoFile().isFile();
    }

    /**
     * Deletes the committers report of the repository, so the next licence check counts the
     * committers again for the key just registered.
     */
    public void deleteCommitterReport() {
        deleteFileQuietly(getSettings().getCommittersFile());
    }

    /**
     * The licence and registration data of the repository, read (daemon.LicenseCheckTask,
     * CommitterCheck, hook2.SyncTask; = loadLicenseConfig()).
     */
    @NotNull
    public org.tmatesoft.translator.config.RepositorySettings createLicenseDetails() {
        return loadLicenseConfig();
    }
}
