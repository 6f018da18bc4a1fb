package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.process.DaemonFile;
import org.tmatesoft.translator.process.ExclusiveLock;

/**
 * The whole configuration file of a repository, as SettingsLoader turns it into SvnGitSettings
 * and configure writes it: the general options, the daemon section, the [auth] sections and one
 * translation section per location. A Subversion repository keeps one [git "name"] section per
 * Git repository it is translated to; a Git mirror keeps a single [svn] section.
 */
public class ConfigSection {

    private static final OptionValue AUTH_SECTION = OptionValue.of("auth");
    private static final String DEFAULT_NAME = "default";

    private static final OptionName TIMEOUT = OptionName.create(OptionValue.GENERAL, "timeout");
    private static final OptionName USE_CACHE = OptionName.create(OptionValue.GENERAL, "useCache");
    private static final OptionName VERBOSE = OptionName.create(OptionValue.GENERAL, "verbose");
    private static final OptionName CONNECT_TIMEOUT = OptionName.create(OptionValue.SVN, "connectTimeout");
    private static final OptionName READ_TIMEOUT = OptionName.create(OptionValue.SVN, "readTimeout");
    private static final OptionName HOOK_SVN_OPTIONS = OptionName.create(OptionValue.LAUNCHER, "svnOptions");

    /**
     * The user-edited configuration of a repository kept in Subversion.
     */
    @NotNull
    public static ConfigSection sourceOf(@NotNull RepositoryInfo repository) {
        // The section is returned unread; only the public open(RepositoryInfo) also calls load().
        return open(repository, repository.getConfigFile(), OptionValue.GIT);
    }

    /**
     * The configuration written at install time into a repository kept in Subversion.
     */
    @NotNull
    public static ConfigSection targetOf(@NotNull RepositoryInfo repository) {
        return open(repository, repository.getRunConfigFile(), OptionValue.GIT);
    }

    @NotNull
    public static ConfigSection read(@NotNull RepositoryInfo repository) {
        // Unlike open(RepositoryInfo), this does not read the file; call ensureLoaded() before
        // reading values.
        return sourceOf(repository);
    }

    /**
     * The user-edited configuration of a Git mirror.
     */
    @NotNull
    public static ConfigSection forRepository(@NotNull RepositoryInfo repository) {
        return open(repository, repository.getConfigFile(), OptionValue.SVN);
    }

    /**
     * The configuration written at install time into a Git mirror.
     */
    @NotNull
    public static ConfigSection forLayout(@NotNull RepositoryInfo repository) {
        return open(repository, repository.getRunConfigFile(), OptionValue.SVN);
    }

    /**
     * The user-edited configuration of a repository kept in Subversion, read.
     */
    @NotNull
    public static ConfigSection open(@NotNull RepositoryInfo repository) {
        final ConfigSection section = sourceOf(repository);
        section.load();
        return section;
    }

    @NotNull
    private static ConfigSection open(@NotNull RepositoryInfo repository, @NotNull File configFile, @NotNull OptionValue remoteSection) {
        // The caller fixes the kind of translation section, so detectRemoteSection is never run
        // for these factories.
        return new ConfigSection(repository, ProjectContext.openGitConfig(configFile, repository.getRoot()), remoteSection);
    }

    @Nullable
    private final RepositoryInfo repository;
    @NotNull
    private final ProjectContext project;
    @NotNull
    private final OptionValue remoteSection;
    private boolean loaded;
    @Nullable
    private ExclusiveLock lock;

    /**
     * The kind of translation sections is told by the file: [git "name"] sections make it a
     * Subversion repository's configuration, otherwise it is a Git mirror's.
     */
    public ConfigSection(@Nullable RepositoryInfo repository, @NotNull ProjectContext project) {
        this(repository, project, null);
    }

    private ConfigSection(@Nullable RepositoryInfo repository, @NotNull ProjectContext project, @Nullable OptionValue remoteSection) {
        this.repository = repository;
        this.project = project;
        // With no explicit kind, the file contents decide, and the file is read once here as a
        // side effect.
        this.remoteSection = remoteSection != null ? remoteSection : detectRemoteSection(project);
    }

    @NotNull
    private static OptionValue detectRemoteSection(@NotNull ProjectContext project) {
        // A missing file is not read, so it has no sections and gets GIT.
        if (project.getConfigFile().isFile()) {
            project.reload();
        }
        // SVN only when there is no [git "name"] subsection and an [svn] section exists; a file
        // with both kinds, or with neither, gets GIT.
        return project.getSubsectionNames(OptionValue.GIT).isEmpty() && project.getSectionNames().contains(OptionValue.SVN.getName())
                ? OptionValue.SVN : OptionValue.GIT;
    }

    @Nullable
    public RepositoryInfo getRepository() {
        return repository;
    }

    @NotNull
    public ProjectContext getProject() {
        return project;
    }

    @NotNull
    public ProjectContext getProjectContext() {
        return project;
    }

    @NotNull
    public File getFile() {
        return project.getConfigFile();
    }

    @NotNull
    public File getConfigFile() {
        return project.getConfigFile();
    }

    /**
     * The repository the configuration belongs to.
     */
    @NotNull
    public File getSourceFile() {
        // The repository root when one is known, otherwise the project's base directory.
        return repository != null ? repository.getRoot() : project.getBaseDir();
    }

    public void load() {
        // Reads the file every time, even if it was already read; ensureLoaded() is the
        // conditional form.
        project.reload();
        loaded = true;
    }

    /**
     * Reads the file unless it was read since the last release().
     */
    public void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    public void save() {
        project.save();
    }

    /**
     * Drops what was read, so the next ensureLoaded() reads the file again.
     */
    public void release() {
        // Only the flag is cleared; the project keeps the values it holds until the next load().
        loaded = false;
    }

    @NotNull
    public SyncSession getDaemonSection() {
        // The daemon section is read from the project anew on each call.
        return SyncSession.load(project);
    }

    // Translation sections.

    @NotNull
    public List<String> getRepositoryNames() {
        // A Git mirror always has exactly one location, named "default", whatever the file holds.
        if (OptionValue.SVN.equals(remoteSection)) {
            return Collections.singletonList(DEFAULT_NAME);
        }
        return project.getSubsectionNames(OptionValue.GIT);
    }

    @NotNull
    public TranslatorSettings getRepositorySettings(@NotNull String name) {
        if (OptionValue.SVN.equals(remoteSection)) {
            // The name is not used here: the mirror's single location is the plain [svn] section.
            return new TranslatorSettings(project, OptionValue.GENERAL, OptionValue.SVN, null);
        }
        // No check that the subsection exists, so any name yields settings, possibly with every
        // option unset.
        return new TranslatorSettings(project, OptionValue.GENERAL, OptionValue.GIT, name);
    }

    @NotNull
    public TranslatorSettings createRemoteSection(@NotNull String name) {
        // Nothing is written here; this returns the same settings object getRepositorySettings
        // does.
        return getRepositorySettings(name);
    }

    @NotNull
    public TranslatorSettings getSection(@NotNull String name) {
        return getRepositorySettings(name);
    }

    /**
     * The first translation section; null when there is none.
     */
    @Nullable
    public TranslatorSettings getDefaultRemote() {
        final List<String> names = getRepositoryNames();
        // For a Subversion repository this is the first [git] subsection in the order the project
        // lists them; for a mirror it is always "default".
        return names.isEmpty() ? null : getRepositorySettings(names.get(0));
    }

    /**
     * The translation locations (ImportCommand's names): their names, and the first one.
     */
    @NotNull
    public List<String> getLocations() {
        return getRepositoryNames();
    }

    @Nullable
    public TranslatorSettings getLocation() {
        return getDefaultRemote();
    }

    // [auth "name"] sections.

    @NotNull
    public List<String> getAuthorNames() {
        return project.getSubsectionNames(AUTH_SECTION);
    }

    @NotNull
    public AuthorEntry getAuthorEntry(@NotNull String name) {
        // Returned for any name, whether or not an [auth] section with that name exists.
        return new AuthorEntry(project, null, AUTH_SECTION, name);
    }

    @NotNull
    public AuthorEntry getServerConfig(@NotNull String name) {
        return getAuthorEntry(name);
    }

    // General options.

    @Nullable
    public String getAuthorsFile() {
        return project.getString(OptionName.generalAuthorsFile);
    }

    public void setAuthorsFile(@Nullable File authorsFile) {
        // Null removes the option instead of storing an empty path.
        if (authorsFile == null) {
            project.unsetOption(OptionName.generalAuthorsFile);
        } else {
            project.setPath(OptionName.generalAuthorsFile, authorsFile);
        }
    }

    @NotNull
    public List<CredentialHelper> getAuthorMappings() {
        // Every value of the authorsFile option, not only the first one that getAuthorsFile
        // returns.
        return project.getPaths(OptionName.generalAuthorsFile);
    }

    @NotNull
    public List<CredentialHelper> getAuthorsFiles() {
        return getAuthorMappings();
    }

    @Nullable
    public String getAuthorsEncoding() {
        return project.getString(OptionName.authorsFileEncoding);
    }

    public void setAuthorsEncoding(@Nullable String encoding) {
        project.setValue(OptionName.authorsFileEncoding, encoding);
    }

    /**
     * The e-mail domain of authors that no authors file maps.
     */
    @Nullable
    public String getDefaultDomain() {
        return project.getString(OptionName.defaultDomain);
    }

    @Nullable
    public String getRemoteUrl() {
        return project.getString(OptionName.svnUrl);
    }

    /**
     * The Subversion URL a Git mirror is kept in step with; null for a repository kept in
     * Subversion itself.
     */
    @Nullable
    public RepositoryLocation getRemoteMirror() {
        return project.getSvnLocation(OptionName.svnUrl, false);
    }

    /**
     * The Subversion user name of the default [auth] section.
     */
    @Nullable
    public String getUsername() {
        // Always reads [auth "default"], for a Subversion repository and for a mirror alike.
        return getAuthorEntry(DEFAULT_NAME).getUserName();
    }

    /**
     * Hook commands, each "&lt;hook type&gt; &lt;command line&gt;".
     */
    @NotNull
    public List<String> getTestHooks() {
        // The list is copied, so changes made by the caller do not reach the project.
        return new ArrayList<String>(project.getStringList(OptionName.testHook));
    }

    @NotNull
    public List<String> getAdditionalSvnOptions() {
        return project.getTokenList(HOOK_SVN_OPTIONS);
    }

    public boolean hasJvmOptions() {
        // Tests only that the option is set; the value is not split into tokens here.
        return project.getString(OptionName.launcherJavaOptions) != null;
    }

    @NotNull
    public List<String> getJvmOptions() {
        return project.getTokenList(OptionName.launcherJavaOptions);
    }

    @NotNull
    public File getLogsDirectory() {
        final File logs = project.getFile(OptionName.logs);
        if (logs != null) {
            return logs;
        }
        // The configured path wins, then the repository's logs directory; without a repository,
        // "subgit/logs" under the base directory.
        return repository != null ? repository.getLogsDir() : new File(project.getBaseDir(), "subgit/logs");
    }

    public void setLogsDirectory(@NotNull File logsDirectory) {
        project.setPath(OptionName.logs, logsDirectory);
    }

    /**
     * The error report file.
     */
    @NotNull
    public File getErrorReportFile() {
        final File errorReport = project.getFile(OptionName.errorReport);
        if (errorReport != null) {
            return errorReport;
        }
        // Same fallback order as getLogsDirectory, with "subgit/error" as the last resort.
        return repository != null ? repository.getErrorFile() : new File(project.getBaseDir(), "subgit/error");
    }

    /**
     * Only FINEST and FINER are recognised, case-insensitively; anything else gives INFO.
     */
    @NotNull
    public Level getLogLevel() {
        final String level = project.getString(OptionName.logLevel);
        // For example "finest" or "FINER" is recognised, while "FINE", "ALL" or an unset option
        // (equalsIgnoreCase(null) is false) all give INFO.
        if (Level.FINEST.getName().equalsIgnoreCase(level)) {
            return Level.FINEST;
        }
        if (Level.FINER.getName().equalsIgnoreCase(level)) {
            return Level.FINER;
        }
        return Level.INFO;
    }

    /**
     * Unset gives AUTO; a value that names no mode gives null.
     */
    @Nullable
    public SafeMode getFailSafeMode() {
        final String value = project.getString(OptionName.failSafe);
        // Unset and unrecognised are told apart: unset gives AUTO, an unknown word gives null, so
        // callers must handle null.
        if (value == null) {
            return SafeMode.AUTO;
        }
        for (SafeMode mode : SafeMode.values()) {
            // The first mode in declaration order whose value matches, ignoring case, is returned.
            if (mode.getValue().equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return null;
    }

    /**
     * Whether the repository is shared by a group: the hooks then create files group-writable.
     */
    public boolean isShared() {
        return project.getBooleanOr(OptionName.SHARED_REPOSITORY, false);
    }

    public void setShared(boolean shared) {
        project.setBoolean(OptionName.SHARED_REPOSITORY, shared);
    }

    /**
     * Whether the hooks run in debug mode.
     */
    public boolean isHooksDebug() {
        return project.getBooleanOr(OptionName.launcherDebug, false);
    }

    public boolean isVerbose() {
        return project.getBooleanOr(VERBOSE, false);
    }

    public boolean isUseCache() {
        return project.getBooleanOr(USE_CACHE, false);
    }

    public long getTimeout() {
        // The default is the same constant SettingsBuilder starts its timeout with.
        return project.getLongOr(TIMEOUT, SvnGitSettings.DEFAULT_TIMEOUT);
    }

    public boolean isTranslateExternals() {
        return project.getBooleanOr(OptionName.propExternals, false);
    }

    public long getConnectTimeout() {
        // Unset gives 300; the read timeout below defaults to 600.
        return project.getLongOr(CONNECT_TIMEOUT, 300L);
    }

    public long getReadTimeout() {
        return project.getLongOr(READ_TIMEOUT, 600L);
    }

    /**
     * The GitLab token the licence check counts GitLab users with.
     */
    @Nullable
    public String getAuthorsSource() {
        return project.getString(OptionName.hookToken);
    }

    /**
     * The GitLab port; -1 when not given.
     */
    public int getAuthorsFormat() {
        return project.getIntOr(OptionName.hookPort, -1);
    }

    /**
     * The Subversion layout update hook.
     */
    @Nullable
    public File getLayoutUpdateSvnHook() {
        return project.getFile(OptionName.svnHook);
    }

    /**
     * The Git layout update hook.
     */
    @Nullable
    public File getLayoutUpdateGitHook() {
        return project.getFile(OptionName.gitHook);
    }

    /**
     * The configured git command; null when Git is looked up in PATH.
     */
    @Nullable
    public String getGitCommand() {
        return project.getString(OptionName.GIT_PATH);
    }

    @NotNull
    public ProjectContext getConfig() {
        return project;
    }

    /**
     * Takes the lock file next to the configuration file ("config" -> "config.lock"), waiting while
     * another process holds it, so the configuration is not changed concurrently.
     */
    public void lock() throws org.tmatesoft.translator.util.TranslatorException {
        // If acquire throws, the field keeps whatever it held before.
        lock = ExclusiveLock.acquire(DaemonFile.lockFileFor(getFile()));
    }

    public void unlock() {
        // Calling this without a held lock, or a second time, does nothing.
        if (lock != null) {
            lock.release();
            lock = null;
        }
    }

    /**
     * Sets the e-mail domain of authors no authors file maps (read back by getDefaultDomain);
     * the name configure uses (ConfigureTask, LinkConfig).
     */
    public void setDefaultDomain(@Nullable String defaultDomain) {
        project.setValue(OptionName.defaultDomain, defaultDomain);
    }

    /**
     * The Java home the hooks are started with ([general] javaHome); null when unset.
     */
    @Nullable
    public String getJavaHome() {
        return project.getString(OptionName.generalJavaHome);
    }

    // The names 006 sync.LinkConfig configures a Git mirror under (002 twin SubGitStorage
    // getFirstPath/createSource/setPathEncoding).

    /**
     * The translation section of a Git mirror ([svn]); for a Subversion repository's configuration
     * the [git "default"] section.
     */
    @NotNull
    public TranslatorSettings getTranslatorSettings() {
        // The name matters only for a Subversion repository; for a mirror getRepositorySettings
        // ignores it.
        return getRepositorySettings(DEFAULT_NAME);
    }

    @NotNull
    public AuthorEntry getGroup(@NotNull String name) {
        return getAuthorEntry(name);
    }

    /**
     * The encoding of Subversion paths ([core] pathEncoding).
     */
    public void setEncoding(@Nullable String encoding) {
        project.setValue(OptionName.generalPathEncoding, encoding);
    }
}
