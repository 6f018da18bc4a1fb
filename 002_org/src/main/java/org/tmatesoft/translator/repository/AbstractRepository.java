package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.auth.AuthConfiguration;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.command.ErrorListener;
import org.tmatesoft.translator.command.ExtendedListener;
import org.tmatesoft.translator.command.HookReportListener;
import org.tmatesoft.translator.config.AbstractConfig;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.PathMapper;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.RepositoryConfigFactory;
import org.tmatesoft.translator.daemon.RepoDir;
import org.tmatesoft.translator.hook2.CancelCheck;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.DaemonFile;
import org.tmatesoft.translator.process.LockHandle;
import org.tmatesoft.translator.rollback.Rollback;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.RegistrationManager;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

/**
 * A configured repository opened on a platform: its file layout ({@link #getSettings()}), the
 * configuration loaded from it ({@link #getConfigModel()}), the translation locations that
 * configuration names, its license store and the tasks that configure, install and uninstall it.
 * {@link org.tmatesoft.translator.subgit.SubGitRepository} is the one kept inside a Git mirror,
 * {@link org.tmatesoft.translator.sync2.SvnGitRepository} the one kept inside a Subversion
 * repository.
 * <p>
 * Several callers ask for the same member under other names; those are the delegating methods
 * placed after the member they stand for.
 */
public abstract class AbstractRepository {

    private final PlatformSupport platform;
    private final RepositoryLocation layout;

    private RepositoryConfig configModel;
    private AuthConfiguration authConfiguration;
    private SvnAuthProvider authProvider;
    private boolean spoolEnabled;

    private PathMapper pathMapper;
    private ExtendedListener listener;
    private Rollback rollback;

    protected AbstractRepository(PlatformSupport platform, RepositoryLocation layout) {
        this.platform = platform;
        this.layout = layout;
    }

    // platform and file layout

    public PlatformSupport getPlatform() {
        return platform;
    }

    public PlatformSupport getUtil() {
        return getPlatform();
    }

    public RepositoryLocation getSettings() {
        return layout;
    }

    public RepositoryLocation getLayout() {
        return getSettings();
    }

    public RepositoryLocation getRepositoryLocation() {
        return getSettings();
    }

    /**
     * The root directory of the repository.
     */
    public File getRepositoryDir() {
        return getSettings().getRootDir();
    }

    public File getDirectory() {
        return getRepositoryDir();
    }

    public boolean isDirectory() {
        return getRepositoryDir().isDirectory();
    }

    /**
     * True when the repository directory exists and holds at least one entry.
     */
    public boolean isInitialized() {
        File[] children = getRepositoryDir().listFiles();
        // listFiles gives null for a missing path, a plain file or an I/O error; all of these
        // count as not initialized.
        return children != null && children.length > 0;
    }

    /**
     * Runs hook scripts of the repository.
     */
    public PlatformSupport getHookRunner() {
        return getPlatform();
    }

    /**
     * Where Subversion sessions of this repository spool HTTP responses when spooling is enabled.
     */
    public RepositoryLocation getWorkArea() {
        return getSettings();
    }

    public boolean isSpoolEnabled() {
        return spoolEnabled;
    }

    public void setSpoolEnabled(boolean spoolEnabled) {
        this.spoolEnabled = spoolEnabled;
    }

    // configuration

    /**
     * True once install has written the configuration that hooks and the daemon read.
     */
    public boolean hasDataFile() {
        return getSettings().getRunConfigFile().isFile();
    }

    /**
     * True when the configuration file the user edits exists, i.e. the repository is configured.
     */
    public boolean hasPasswdFile() {
        return getSettings().getConfigFile().isFile();
    }

    /**
     * True once install has written the license and registration data of the repository.
     */
    public boolean hasProperties() {
        return getSettings().getInfoDir().isFile();
    }

    /**
     * The configuration the user edits.
     */
    public AbstractConfig getConfigFile() {
        return getSettings().getConfigModel();
    }

    /**
     * The configuration install has written, loaded once and kept until {@link #clearCache()}.
     */
    public RepositoryConfig getConfigModel() {
        if (configModel == null) {
            // Cached until clearCache(), loadLayout(), finish() or setMinimalRevision() drops it;
            // edits to the file are not seen before that.
            configModel = RepositoryConfigFactory.load(getSettings().getSvnConfig());
        }
        return configModel;
    }

    public RepositoryConfig getConfig() {
        return getConfigModel();
    }

    public RepositoryConfig getRepositoryModel() {
        return getConfigModel();
    }

    public RepositoryConfig getCurrentConfig() {
        return getConfigModel();
    }

    public RepositoryConfig getRepositoryConfig() {
        return getConfigModel();
    }

    /**
     * Reads the installed configuration again.
     */
    public RepositoryConfig loadLayout() {
        // Dropping the cache first means this always reads the file, unlike getConfigModel().
        configModel = null;
        return getConfigModel();
    }

    /**
     * Drops the loaded configuration, so the next call reads it again.
     */
    public void clearCache() {
        configModel = null;
    }

    /**
     * The text of the configuration the user edits; part of the repository id, so editing the
     * configuration gives the repository another id.
     */
    @SneakyThrows
    public String readConfigContents() {
        try {
            return SVNFileUtil.readFile(getSettings().getConfigFile());
        } catch (SVNException e) {
            // The wrapped TranslatorException is rethrown through @SneakyThrows, so callers get a
            // checked exception the signature does not declare.
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * The format the repository was installed with; format 0 when nothing is installed.
     */
    public RepositoryFormat getFormat() {
        return RepositoryFormat.read(getSettings().getFormatFile());
    }

    /**
     * The version of the binaries installed into the repository, or null when none are.
     */
    public Version getInstalledVersion() {
        return Version.loadFrom(getSettings().getLibDir());
    }

    /**
     * The Subversion repository UUID recorded in the repository, or null when none is recorded.
     */
    @SneakyThrows
    public String getUuid() {
        File uuidFile = getSettings().getUuidFile();
        // A layout with no uuid file, or none on disk, gives null rather than an error.
        if (uuidFile == null || !uuidFile.isFile()) {
            return null;
        }
        try {
            String uuid = SVNFileUtil.readFile(uuidFile).trim();
            // A file holding only whitespace counts as no UUID.
            return uuid.length() == 0 ? null : uuid;
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    // state of the task running on the repository

    /**
     * The license data the running task has loaded.
     */
    public void setPathMapper(PathMapper pathMapper) {
        this.pathMapper = pathMapper;
    }

    public void setLocation(PathMapper pathMapper) {
        setPathMapper(pathMapper);
    }

    public PathMapper getPathMapper() {
        return pathMapper;
    }

    /**
     * The listener the running task reports to.
     */
    public void setListener(ExtendedListener listener) {
        this.listener = listener;
    }

    public ExtendedListener getListener() {
        return listener;
    }

    /**
     * The rollback the running task records its changes in.
     */
    public void setRollback(Rollback rollback) {
        this.rollback = rollback;
    }

    public Rollback getRollback() {
        return rollback;
    }

    /**
     * Writes the configuration of every location again.
     */
    public void initialize() throws TranslatorException {
        onSync(CancelCheck.DEFAULT);
    }

    /**
     * Records the install state the installer decided on: writes the configuration of every
     * location, cleaning it up when the status asks for it (a precise sync skips that), as
     * initialize() does with the default status. The rollback is the one the install runs under.
     */
    public void setInstallStatus(Rollback rollback, CancelCheck status) throws TranslatorException {
        onSync(status);
    }

    /**
     * Ends a configuration change: the configuration is read again when next asked for.
     */
    public void finish() {
        clearCache();
    }

    // translation locations

    /**
     * One location per repository entry of the configuration.
     */
    public List<SyncLocation> getLocations(RepositoryConfig config) {
        List<SyncLocation> locations = new ArrayList<SyncLocation>();
        // Every entry is cast to LocationOptions; each call builds new SyncLocation objects, so
        // state set on one list is not seen in the next.
        for (Object options : config.getLocations()) {
            locations.add(new SyncLocation(this, config, (LocationOptions) options));
        }
        return locations;
    }

    public List<SyncLocation> listLocations(RepositoryConfig config) {
        return getLocations(config);
    }

    public List<SyncLocation> locationsFor(RepositoryConfig config) {
        return getLocations(config);
    }

    public List<SyncLocation> getAllLocations() {
        return getLocations(getConfigModel());
    }

    /**
     * The Git repository of a location is where its translation lives; a configuration that moves
     * it elsewhere cannot be activated on the fly.
     */
    public static void checkLocationChanges(RepositoryConfig config, RepositoryLocation layout,
                                            LocationOptions oldOptions, LocationOptions newOptions) throws TranslatorException {
        // Relative Git paths resolve against the repository root, so "git" and "<root>/git" count
        // as the same repository.
        File oldGitDir = resolveGitDir(layout, oldOptions);
        File newGitDir = resolveGitDir(layout, newOptions);
        // A side with no Git repository set is never a change; only two set paths that differ
        // fail.
        if (oldGitDir != null && newGitDir != null && !oldGitDir.equals(newGitDir)) {
            throw ContextException.create("Unable to activate configuration file '%s':\n" +
                    "Git repository of '%s' location can't be changed on the fly ('%s' to '%s').\n" +
                    "Revert the changes and rerun the command, or force rebuild with '--rebuild' option.",
                    layout.getConfigFile(), newOptions.getLocationId(), oldGitDir, newGitDir);
        }
    }

    private static File resolveGitDir(RepositoryLocation layout, LocationOptions options) {
        File gitDir = options.getGitRepositoryRoot();
        if (gitDir == null) {
            return null;
        }
        if (!gitDir.isAbsolute()) {
            gitDir = new File(layout.getRootDir(), gitDir.getPath());
        }
        return gitDir.getAbsoluteFile();
    }

    // Subversion access

    public void setAuthConfiguration(AuthConfiguration authConfiguration) {
        this.authConfiguration = authConfiguration;
    }

    /**
     * The authentication options given on the command line, or the default ones.
     */
    public AuthConfiguration getAuthOptions() {
        if (authConfiguration == null) {
            return AuthConfiguration.DEFAULT;
        }
        return authConfiguration;
    }

    public AuthConfiguration getRepositoryInfo() {
        return getAuthOptions();
    }

    public void setAuthProvider(SvnAuthProvider authProvider) {
        this.authProvider = authProvider;
    }

    /**
     * The authentication every location of this repository uses, or null when each location
     * builds its own from its configuration.
     */
    public SvnAuthProvider getDefaultAuthProvider() {
        return authProvider;
    }

    public SvnAuthProvider getAuthProvider() {
        return getDefaultAuthProvider();
    }

    public SvnAuthProvider getAuthentication() {
        return getDefaultAuthProvider();
    }

    /**
     * A session to the Subversion repository of the configuration, authenticated as its first
     * location is, with the tunnel provider of its Subversion configuration directory.
     */
    public SVNRepository openSvnRepository(RepositoryConfig config) throws SVNException {
        SVNRepository repository = SVNRepositoryFactory.create(config.getUrl().getSvnUrl());
        // A provider set with setAuthProvider takes precedence over one built from the
        // configuration's first location.
        SvnAuthProvider auth = getDefaultAuthProvider();
        if (auth == null) {
            auth = SvnAuthProvider.create(getRepositoryDir(), config, config.getFirstLocation(), getAuthOptions());
        }
        repository.setAuthenticationManager(auth.getAuthManager());
        repository.setTunnelProvider(auth.getTunnelProvider());
        // Spooling is set up after authentication; the caller owns the returned session and has to
        // close it.
        SpoolLocations.configureRepository(repository, this, config);
        return repository;
    }

    /**
     * The latest revision of the Subversion repository of the configuration.
     */
    @SneakyThrows
    public long getHeadRevision(RepositoryConfig config) {
        SVNRepository repository = null;
        try {
            repository = openSvnRepository(config);
            return repository.getLatestRevision();
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            // Null when openSvnRepository threw before a session existed; otherwise the session is
            // closed on every path out.
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    // license

    /**
     * The license and registration data of the repository.
     */
    public PathMapper loadLicense() {
        // A new store read from disk on each call, so callers do not share state; setPathMapper
        // holds the one the running task uses.
        PathMapper license = PathMapper.fromLocation(getUtil(), getSettings());
        license.load();
        return license;
    }

    public PathMapper loadLicenseWithRecovery() {
        return loadLicense();
    }

    public PathMapper getLicenseStorage() {
        return loadLicense();
    }

    /**
     * The license violations found by the last license check, with the date of that check.
     */
    public RegistrationManager createLockFile() {
        // Likewise read afresh on every call.
        RegistrationManager registration = new RegistrationManager(getSettings().getLicenseReportFile());
        registration.load();
        return registration;
    }

    public RegistrationManager getStatus() {
        return createLockFile();
    }

    public RegistrationManager getLocationStore() {
        return createLockFile();
    }

    /**
     * Drops the result of the last license check, so the next check runs in full.
     */
    public void clearLicenseStore() {
        // deleteDirectory removes a file or a whole tree, so the report may be either.
        deleteDirectory(getSettings().getLicenseReportFile());
    }

    public CommitterCounter createCommitterCounter() {
        return new CommitterCounter(this);
    }

    public RegistrationTask createRegistrationTask() {
        return new RegistrationTask(this);
    }

    /**
     * A licence check of this repository (CommitterCounter, and RegistrationTask for keys that are
     * checked without their key file).
     */
    public LicenseChecker createDataConfig() {
        return new LicenseChecker(this);
    }

    /**
     * A licence check of this repository that includes its key file (RegistrationTask).
     */
    public LicenseChecker createLicenseRecord() {
        LicenseChecker checker = new LicenseChecker(this);
        // The key check is what sets this apart from createDataConfig().
        checker.setKeyCheck(true);
        return checker;
    }

    /**
     * The Subversion credentials a licence check runs with.
     */
    public SvnAuthProvider createAuthenticator() {
        return getAuthProvider();
    }

    /**
     * Hands every commit made since the date, on either side, to the handler.
     */
    public void collectGlobalCommitters(Date since, CommitVisitor handler) throws TranslatorException {
        // Walks the installed configuration, loading it when none is cached.
        for (SyncLocation location : getLocations(getConfigModel())) {
            location.setTimestamp(since, handler);
        }
    }

    /**
     * Hands every commit made in Git since the date to the handler.
     */
    public void collectGitCommitters(Date since, CommitVisitor handler) throws TranslatorException {
        for (SyncLocation location : getLocations(getConfigModel())) {
            location.setNotifiedTime(since, handler);
        }
    }

    // tasks of the repository kind

    /**
     * The task that configures the repository.
     */
    public abstract RepositoryTask createTask();

    public RepositoryTask createLayout() {
        return createTask();
    }

    /**
     * The task that installs translation into the configured repository.
     */
    public abstract AbstractInstaller createInstaller();

    /**
     * The task that imports the repository once, leaving no translation installed.
     */
    public abstract AbstractInstaller createImporter();

    /**
     * The id this repository is registered under.
     */
    public abstract RepositoryId createRepositoryInfo() throws TranslatorException;

    public RepositoryId getRepositoryId() throws TranslatorException {
        return createRepositoryInfo();
    }

    /**
     * What the daemon serving this repository synchronizes.
     */
    public abstract SyncQueueFactory createRepositoryHandle();

    public SyncQueueFactory getSyncQueueFactory() {
        return createRepositoryHandle();
    }

    /**
     * Validates every location of the installed configuration and, when asked, writes their
     * configuration again.
     */
    protected abstract void onSync(CancelCheck listener) throws TranslatorException;

    /**
     * Removes translation from the repository: stops its daemon, cleans up, and with cleanupRepo
     * also deletes what install created.
     */
    public abstract void uninstall(boolean cleanupRepo, HookReportListener reportListener,
                                   ErrorListener errorListener, RepositoryCleaner cleaner) throws TranslatorException;

    /**
     * Removes translation, keeping what install created, and reports nothing.
     */
    public void uninstall() throws TranslatorException {
        uninstall(false, HookReportListener.DEFAULT, ErrorListener.DEFAULT, RepositoryCleaner.DEFAULT);
    }

    // daemon

    /**
     * Takes the exclusive lock of the daemon the settings describe; null, after telling the
     * listener, when another process holds it.
     */
    public LockHandle acquireLock(RepoDir daemon, ErrorListener listener, RepositoryCleaner cleaner) throws TranslatorException {
        if (cleaner != null) {
            // The cleaner runs before the lock is tried, even when locking then fails.
            cleaner.cleanup();
        }
        DaemonFile pidFile = new DaemonFile(daemon.getBaseDirectory());
        // Null when another process holds the lock; a returned lock belongs to the caller, who
        // releases it.
        LockHandle lock = pidFile.tryLock();
        if (lock == null) {
            // This only reports the holder to the listener; the method still returns null.
            new RepositoryLockListener(this, listener, daemon).processFile(pidFile.getFile(), getUtil());
        }
        return lock;
    }

    public LockHandle lockDaemon(RepoDir daemon, ErrorListener listener, RepositoryCleaner cleaner) throws TranslatorException {
        return acquireLock(daemon, listener, cleaner);
    }

    /**
     * Stops the daemon of the installed configuration; false when it did not stop in time.
     */
    public boolean shutdown(boolean force, long timeout, ErrorListener listener, RepositoryCleaner cleaner) throws TranslatorException {
        if (!hasDataFile()) {
            // Without an installed configuration there is no daemon to address, so this throws
            // instead of returning false.
            throw ContextException.create("'%s' is not a configured repository.", getRepositoryDir());
        }
        RepositoryConfig config = getConfigModel();
        DaemonClient client = new DaemonClient(config.getRepoDir(), getSettings().getRootDir(), getUtil(), cleaner, "shutdown command");
        return client.shutdown(force, timeout, listener);
    }

    /**
     * Brings the Git repositories of the configuration up to date with their configuration.
     */
    public void refreshGitState(RepositoryConfig config) throws TranslatorException {
        for (SyncLocation location : getLocations(config)) {
            if (location.isGitRepository()) {
                location.syncGitConfig();
            }
        }
    }

    // cleanup

    /**
     * Cleans up every location of the configuration; a null configuration leaves nothing to
     * clean.
     */
    protected void cleanupRepository(RepositoryConfig config, EnumSet<RepositoryCleanupOption> options,
                                     HookReportListener listener) throws TranslatorException {
        if (config == null) {
            return;
        }
        for (SyncLocation location : getLocations(config)) {
            // Each location gives exactly one listener call: removed when something was deleted,
            // already removed otherwise.
            if (location.deleteSvnRefsAndDirectories(options)) {
                listener.repositoryRemoved(location.getGitDir());
            } else {
                listener.repositoryAlreadyRemoved(location.getGitDir());
            }
        }
    }

    /**
     * Writes the configuration of one location again.
     */
    protected void cleanupLocation(RepositoryConfig config, RepositoryLocation layout, LocationOptions options,
                                   RepositoryCleaner cleaner) throws TranslatorException {
        if (cleaner != null) {
            // The cleaner runs before the configuration is written.
            cleaner.cleanup();
        }
        new SyncLocation(this, config, options).saveConfig(false, null);
    }

    /**
     * Deletes the run-time files install left in the repository (installed configuration, daemon
     * pid file, temporary files); true when any existed.
     */
    protected boolean resetRepositoryState() {
        boolean deleted = false;
        // |= rather than || so all three deletions run even after one has found something.
        deleted |= deleteDirectory(getSettings().getRunDir());
        deleted |= deleteDirectory(getSettings().getDaemonPidFile());
        deleted |= deleteDirectory(getSettings().getTmpDir());
        return deleted;
    }

    /**
     * Deletes the program directory with its configuration and logs; true when it existed.
     */
    protected boolean deleteStaleFiles(RepositoryConfig config) {
        return deleteDirectory(getSettings().getSubgitDir());
    }

    /**
     * Deletes a file or a directory tree; a failure is logged, not thrown. True when it existed.
     */
    protected boolean deleteDirectory(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            SVNFileUtil.deleteAll(file, true);
        } catch (Throwable th) {
            Log.getInstance().logException(th);
        }
        // True even when deletion failed partway; the failure is only logged.
        return true;
    }

    /**
     * The registration data of the repository, read again.
     */
    public PathMapper getSyncInfo() {
        return loadLicense();
    }

    /**
     * The licence to register a repository that has no key with. No key is made: this refuses with
     * the missing key as the violation.
     */
    public org.tmatesoft.translator.license.License getLicenseInfo() throws org.tmatesoft.translator.util.InvalidRegistrationException {
        final org.tmatesoft.translator.license.LicenseViolation violation = new org.tmatesoft.translator.license.LicenseViolation(
                org.tmatesoft.translator.license.ViolationType.NO_LICENSE, new Date(), false,
                "No registration key is registered for the repository at '%s'.", getRepositoryDir());
        // Always throws; no License is ever returned, and the violation names the repository
        // directory.
        throw new org.tmatesoft.translator.util.InvalidRegistrationException(null, java.util.Collections.singletonList(violation));
    }

    /**
     * Stores the revision a run starts from as the minimal revision of the first location in the
     * configuration the user edits; with override false a minimal revision already set there is
     * kept. -1 (none requested) changes nothing.
     */
    public void setStartRevision(long revision, Toggle override) {
        if (revision < 0) {
            // Negative means no revision was requested; 0 is a real revision and is stored.
            return;
        }
        final AbstractConfig config = getConfigFile();
        // Loaded from disk first, so a minimal revision already in the file is seen.
        config.load();
        final org.tmatesoft.translator.config.TranslationSettings location = config.getFirstPath();
        // Example: the file has 100 and 50 is requested: override false keeps 100, override true
        // stores 50; with -1 in the file, 50 is stored either way.
        if (location != null && (override.getValue() || location.getMinimalRevision() < 0)) {
            location.setMinimalRevision(revision);
            config.save();
        }
    }

    /**
     * Stores the minimal revision of the first location in the installed configuration, when there
     * is one, and drops the loaded configuration, so nothing earlier is fetched. -1 (none
     * requested) changes nothing.
     */
    public void setMinimalRevision(long revision) {
        // Nothing is written while hasDataFile() is false.
        if (revision < 0 || !hasDataFile()) {
            return;
        }
        final AbstractConfig config = getSettings().getSvnConfig();
        config.load();
        final org.tmatesoft.translator.config.TranslationSettings location = config.getFirstPath();
        if (location != null) {
            location.setMinimalRevision(revision);
            config.save();
        }
        // getConfigModel loads from the same getSvnConfig, so the cached model is dropped to pick
        // up the stored revision; this runs even when there is no first location.
        clearCache();
    }

    /**
     * Writes the registration data the running task holds (see setPathMapper) back to its file.
     */
    public void flush() throws TranslatorException {
        // Does nothing when the running task has not set a path mapper.
        if (pathMapper != null) {
            pathMapper.flush();
        }
    }
}
