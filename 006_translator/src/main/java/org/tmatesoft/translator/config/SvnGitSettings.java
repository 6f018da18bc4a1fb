/*
 * Holds the translator's settings, read from a SettingsBuilder in the package-private constructor.
 * Most values are copied as they are; some get defaults here, such as the log level, the fail-safe
 * mode and both identity resolvers. The repository set is built from the builder's location
 * builders and filtered. The rest of the class is accessors, together with aliases that give the
 * same values under the names used by LicenseSource and other callers.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.repository.PersonIdentFactory;
import org.tmatesoft.translator.hook2.LicenseSource;
import org.tmatesoft.translator.chook.SyncDirection;

/**
 * Immutable settings snapshot built once from a SettingsBuilder; fields are read in the
 * constructor and then only exposed, except testHooks and failSafeMode, which are not final.
 */
public class SvnGitSettings implements LicenseSource {
    private static final String NOVERIFY_OPTION = "-noverify";
    private static final String XINT_OPTION = "-Xint";
    private static final String HEADLESS_OPTION = "-Djava.awt.headless=true";
    private static final String NOSYS_OPTION = "-Djna.nosys=true";

    /**
     * Arrays.asList gives a fixed-size list, so adding to or removing from it throws
     * UnsupportedOperationException; SettingsLoader copies it into the builder one option at a
     * time.
     */
    static final List<String> DEFAULT_JVM_OPTIONS = Arrays.asList(
            NOVERIFY_OPTION,
            XINT_OPTION,
            "-Djava.awt.headless=true",
            "-Djna.nosys=true"
    );
    public static final boolean DEFAULT_ENABLED = true;
    public static final boolean DEFAULT_ALLOW = true;
    public static final boolean DEFAULT_DISABLED = false;
    public static final long DEFAULT_TIMEOUT = 60;
    public static final Level DEFAULT_LOG_LEVEL = Level.INFO;
    /**
     * A location without a Subversion base URL is rejected; one with a base URL is kept only if it
     * is enabled.
     */
    public static final LocationFilter DEFAULT_FILTER = new LocationFilter() {
        @Override
        public boolean accept(LocationOptions locationOptions) {
            if (locationOptions.getSvnBaseUrl() != null) {
                return locationOptions.isEnabled();
            }
            return DEFAULT_DISABLED;
        }
    };

    @NotNull private final DaemonOptions daemon;
    @NotNull private final File logsDirectory;
    @NotNull private final Level logLevel;
    @NotNull private final File errorReportFile;
    private final boolean shared;
    private final boolean verbose;
    @Nullable
    private final String authorsFile;
    @Nullable private final String remoteUrl;
    @Nullable private final String username;

    @NotNull private final IdentityResolver authorMapper;
    @NotNull private final IdentityResolver committerMapper;
    private final boolean useCache;
    private SafeMode failSafeMode;

    @Nullable
    private final RepositoryLocation remoteMirror;
    private final long timeout;
    @NotNull
    private final List<CredentialEntry> credentials;
    @NotNull
    private final Set<LocationOptions> repositorySet;
    @NotNull
    private final List<String> jvmOptions;
    @Nullable
    private final SyncDirection authorsFilter;
    private final boolean hooksDebug;
    private List<String> testHooks;
    private final boolean translateExternals;
    private final long connectTimeout;
    private final long readTimeout;
    private final boolean strict;
    private final boolean ignoreExternals;
    private final String authorsSource;
    private final int authorsFormat;
    private final String authorsScript;
    private final String authorsArgs;

    private final boolean followBranches;
    @Nullable
    private final String gitCommand;
    private final boolean httpSpooling;
    @Nullable
    private final String javaHome;
    @NotNull
    private final DaemonOptions svnSettings;

    /**
     * Each field is set once here from the builder; later changes to the builder do not reach this
     * object.
     */
    SvnGitSettings(@NotNull SettingsBuilder builder) {
        daemon = readDaemon(builder);
        logsDirectory = readLogsDirectory(builder);
        logLevel = readLogLevel(builder);
        errorReportFile = readErrorReportFile(builder);
        shared = readShared(builder);
        verbose = readVerbose(builder);
        authorsFile = readAuthorsFile(builder);
        remoteUrl = readRemoteUrl(builder);
        username = readUsername(builder);

        authorMapper = readAuthorMapper(builder);
        committerMapper = readCommitterMapper(builder);
        useCache = builder.isUseCache();
        failSafeMode = readFailSafeMode(builder);
        remoteMirror = readRemoteMirror(builder);
        timeout = readTimeout(builder);
        credentials = readCredentials(builder);
        repositorySet = readRepositories(builder);
        jvmOptions = readJvmOptions(builder);
        testHooks = readTestHooks(builder);
        authorsFilter = readAuthorsFilter(builder);
        hooksDebug = readHooksDebug(builder);
        translateExternals = readTranslateExternals(builder);
        connectTimeout = readConnectTimeout(builder);
        readTimeout = readReadTimeout(builder);
        strict = readStrict(builder);
        // svnSettings is taken from the builder's execution mode.
        svnSettings = builder.getExecutionMode();
        ignoreExternals = readIgnoreExternals(builder);
        authorsSource = builder.getAuthorsSource();
        authorsFormat = builder.getAuthorsFormat();
        authorsScript = builder.getAuthorsScript();
        authorsArgs = builder.getAuthorsArgs();
        followBranches = builder.isFollowBranches();
        gitCommand = builder.getGitCommand();
        httpSpooling = builder.isHttpSpooling();
        javaHome = builder.getJavaHome();
    }

    private boolean readHooksDebug(SettingsBuilder builder) {
        return builder.isHooksDebug();
    }

    @NotNull
    private List<String> readJvmOptions(@NotNull SettingsBuilder builder) {
        return builder.getJvmOptions();
    }

    @NotNull
    private List<String> readTestHooks(@NotNull SettingsBuilder builder) {
        return builder.getTestHooks();
    }

    @Nullable
    private SyncDirection readAuthorsFilter(@NotNull SettingsBuilder builder) {
        return builder.getAuthorsFilter();
    }

    @NotNull
    private DaemonOptions readDaemon(@NotNull SettingsBuilder builder) {
        // The daemon, logs directory and error report file are passed through Log.checkNotNull,
        // unlike most other values.
        return Log.checkNotNull(builder.getDaemon());
    }

    @NotNull
    private File readLogsDirectory(@NotNull SettingsBuilder builder) {
        return Log.checkNotNull(builder.getLogsDirectory());
    }

    private Level readLogLevel(SettingsBuilder builder) {
        // A null builder level becomes INFO.
        Level logLebel = builder.getLogLevel();
        if (logLebel == null)
            return DEFAULT_LOG_LEVEL;
        return logLebel;
    }

    @NotNull
    private File readErrorReportFile(@NotNull SettingsBuilder builder) {
        return Log.checkNotNull(builder.getErrorReportFile());
    }

    private boolean readShared(@NotNull SettingsBuilder builder) {
        return builder.isShared();
    }

    private boolean readVerbose(@NotNull SettingsBuilder builder) {
        return builder.isVerbose();
    }

    @Nullable
    private String readAuthorsFile(@NotNull SettingsBuilder builder) {
        return builder.getAuthorsFile();
    }

    private String readRemoteUrl(@NotNull SettingsBuilder builder) {
        return builder.getRemoteUrl();
    }

    private String readUsername(@NotNull SettingsBuilder builder) {
        return builder.getUsername();
    }

    @NotNull
    private IdentityResolver readAuthorMapper(@NotNull SettingsBuilder builder) {
        // No author mapper given means a fresh AuthorMapper, while a missing committer mapper
        // falls back to the shared IdentityResolver.DEFAULT.
        IdentityResolver authorMapper = builder.getAuthorMapper();
        if (authorMapper == null)
            return new PersonIdentFactory();
        return authorMapper;
    }

    @NotNull
    private IdentityResolver readCommitterMapper(@NotNull SettingsBuilder builder) {
        IdentityResolver committerMapper = builder.getCommitterMapper();
        if (committerMapper == null)
            return IdentityResolver.DEFAULT;
        return committerMapper;
    }

    private SafeMode readFailSafeMode(@NotNull SettingsBuilder builder) {
        SafeMode failSafeMode = builder.getFailSafeMode();
        // SettingsLoader already rejects a null mode, so AUTO applies only to builders filled in
        // some other way.
        if (failSafeMode == null) {
            return SafeMode.AUTO;
        }
        return failSafeMode;
    }

    @Nullable
    private RepositoryLocation readRemoteMirror(@NotNull SettingsBuilder builder) {
        return builder.getRemoteMirror();
    }

    /**
     * Public, unlike the other read methods.
     */
    public long readTimeout(@NotNull SettingsBuilder builder) {
        return builder.getTimeout();
    }

    @NotNull
    private List<CredentialEntry> readCredentials(@NotNull SettingsBuilder builder) {
        // LinkedHashSet drops duplicate credentials while keeping first-seen order; for entries
        // A, B, A the result is [A, B].
        final Set<CredentialEntry> uniqueCredentials = new LinkedHashSet<CredentialEntry>();
        for (CredentialBuilder entry : builder.getCredentialBuilders()) {
            // Duplicates are detected by CredentialEntry's equals and hashCode.
            uniqueCredentials.add(entry.getPath());
        }

        return new ArrayList<CredentialEntry>(uniqueCredentials);
    }

    @NotNull
    private Set<LocationOptions> readRepositories(@NotNull SettingsBuilder builder) {
        // Each location builder is built and passed through the filter. For three builders of
        // which one is disabled, the default filter leaves two, kept in builder order in a
        // read-only set.
        LocationFilter repoFilter = builder.getRepositoryFilter();
        if (repoFilter == null) {
            repoFilter = DEFAULT_FILTER;
        }
        Set<LocationOptions> acceptedRepos = new LinkedHashSet<LocationOptions>();
        final List<LocationOptionsBuilder> repositoryOptions = builder.getRepositoryBuilders();
        for (LocationOptionsBuilder repositoryOption : repositoryOptions) {
            LocationOptions buildedRepo = repositoryOption.build();
            if (repoFilter.accept(buildedRepo)) {
                acceptedRepos.add(buildedRepo);
            }
        }
        return Collections.unmodifiableSet(acceptedRepos);
    }

    private boolean readTranslateExternals(@NotNull SettingsBuilder builder) {
        return builder.isTranslateExternals();
    }

    private long readConnectTimeout(SettingsBuilder builder) {
        return builder.getConnectTimeout();
    }

    private long readReadTimeout(SettingsBuilder builder) {
        return builder.getReadTimeout();
    }

    private boolean readStrict(SettingsBuilder builder) {
        return builder.isStrict();
    }

    private boolean readIgnoreExternals(SettingsBuilder builder) {
        return builder.isIgnoreExternals();
    }

    @NotNull
    public MirrorType getMirrorType() {
        // Having a remote mirror location is what makes this a remote mirror; no other setting is
        // consulted.
        return remoteMirror == null ? MirrorType.LOCAL_MIRROR : MirrorType.REMOTE_MIRROR;
    }

    @NotNull public DaemonOptions getDaemon() {
        return daemon;
    }

    @NotNull
    public List<String> getJvmOptions() {
        return jvmOptions;
    }

    @NotNull
    public List<String> getTestHooks() {
        return testHooks;
    }

    @NotNull
    public File getLogsDirectory() {
        return logsDirectory;
    }

    @NotNull
    public Level getLogLevel() {
        return logLevel;
    }

    @NotNull
    public File getErrorReportFile() {
        return errorReportFile;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isVerbose() {
        return verbose;
    }

    @Nullable
    public String getAuthorsFile() {
        return authorsFile;
    }

    @Nullable
    public String getRemoteUrl() {
        return remoteUrl;
    }

    @Nullable
    public String getUsername() {
        // An explicit username takes precedence; otherwise the daemon options supply it.
        if (username != null)
            return username;
        else
            return getDaemon().getUsername();
    }

    @NotNull public IdentityResolver getAuthorMapper() {
        return authorMapper;
    }

    @NotNull public IdentityResolver getCommitterMapper() {
        return committerMapper;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public SafeMode getFailSafeMode() {
        return failSafeMode;
    }

    @Nullable
    public RepositoryLocation getRemoteMirror() {
        return remoteMirror;
    }

    public long getTimeout() {
        return timeout;
    }

    @Nullable
    public SyncDirection getAuthorsFilter() {
        return authorsFilter;
    }

    public boolean isHooksDebug() {
        return hooksDebug;
    }

    public boolean isTranslateExternals() {
        return translateExternals;
    }


    @NotNull
    public List<CredentialEntry> getCredentials() {
        return credentials;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public boolean isStrict() {
        return strict;
    }

    @NotNull
    public Set<LocationOptions> getRepositories() {
        return repositorySet;
    }


    @NotNull
    public DaemonOptions getSvnSettings() {
        return svnSettings;
    }

    public boolean isIgnoreExternals() {
        return ignoreExternals;
    }

    @Override
    @Nullable
    public String getAuthorsSource() {
        return authorsSource;
    }

    @Override
    public int getAuthorsFormat() {
        return authorsFormat;
    }

    @Nullable
    public String getAuthorsScript() {
        return authorsScript;
    }

    @Nullable
    public String getAuthorsArgs() {
        return authorsArgs;
    }

    public boolean isFollowBranches() {
        return followBranches;
    }

    @Nullable
    public LocationOptions getSingleRepository() {
        final Set<LocationOptions> repositories = getRepositories();
        Log.checkState(repositories.size() <= 1);
        final Iterator<LocationOptions> iterator = repositories.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        return iterator.next();
    }



    // LicenseSource: the GitLab access of the licence check is what the configuration calls the
    // authors source (token) and format (port).

    @Override
    @Nullable
    public String getGitlabToken() {
        return getAuthorsSource();
    }

    @Override
    public int getGitlabPort() {
        return getAuthorsFormat();
    }

    /**
     * Where the pre-receive hook records the pushed refs the layout does not map.
     */
    @NotNull
    public RejectedRefsStore getRejectedRefsStore() {
        // A new store object is created on each call, and getRevisionReporter returns one as well.
        return new RejectedRefsStore();
    }

    /**
     * The configured git command ([core] gitPath); null when Git is looked up in PATH.
     */
    @Nullable
    public String getGitCommand() {
        return gitCommand;
    }

    /**
     * Whether http(s) responses are spooled to disk ([svn] httpSpooling, read by SettingsLoader).
     */
    public boolean isHttpSpooling() {
        return httpSpooling;
    }

    // The settings under the names 006 hook2.TranslationLocation calls.

    /**
     * The Subversion URL a remote mirror translates from; null for a local mirror.
     */
    @Nullable
    public RepositoryLocation getSvnUrl() {
        // The same value as getRemoteMirror.
        return getRemoteMirror();
    }

    /**
     * [core] shared: whether the repository files are shared by a group.
     */
    public boolean isSharedRepository() {
        return isShared();
    }

    /**
     * The location of a configuration that holds one location; null when it holds none.
     */
    @Nullable
    public LocationOptions getDefaultLocation() {
        // Has the same at-most-one-location check as getSingleRepository.
        return getSingleRepository();
    }

    /**
     * The reporter of the Subversion revisions a sync has still to translate (TranslationLocation's
     * name; the same store the pre-receive hook records unmapped refs in).
     */
    @NotNull
    public RejectedRefsStore getRevisionReporter() {
        return getRejectedRefsStore();
    }

    /**
     * The Java home the hooks are started with ([general] javaHome); null when unset, and the
     * hook installer then uses the running JVM's home.
     */
    @Nullable
    public String getJavaHome() {
        return javaHome;
    }
}
