/*
 * Most members store or return a field as given, and only a few compute anything.
 * createLocationOptionsBuilder hands the pending URL to one location builder and clears it,
 * getExecutionMode falls back to the daemon options, and setTestHooks stores a copy. Several
 * accessor pairs share one field, so writing through one name changes what the other returns.
 * Lists are returned as the live internal lists, so callers that add to them change this builder
 * directly.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.daemon.DaemonOptions;

/**
 * Mutable collector that SettingsLoader fills from a ConfigSection and SvnGitSettings is built
 * from (twin of 002 RepositoryConfigBuilder). It also hands each TranslationOptionsFactory the
 * global values a translation section may override, and collects the location builders and the
 * credentials of the [auth] sections.
 */
public class SettingsBuilder {

    /**
     * Null until setRepositoryFilter is called; no default is supplied here.
     */
    private LocationFilter repositoryFilter;
    private DaemonOptions daemon;
    /**
     * While this is null, getExecutionMode returns daemon instead.
     */
    private DaemonOptions executionMode;
    private File logsDirectory;
    private Level logLevel;
    private File errorReportFile;
    private boolean shared;
    private boolean verbose;
    private String authorsFile;
    private String remoteUrl;
    private String username;
    private String defaultDomain;
    /**
     * Returned by both getAuthorsMapping and getAuthorMapper.
     */
    private IdentityResolver authorMapper;
    /**
     * Returned by both getCommittersMapping and getCommitterMapper.
     */
    private IdentityResolver committerMapper;
    private boolean useCache;
    /**
     * Stays AUTO unless setFailSafeMode stores another value, null included.
     */
    private SafeMode failSafeMode = SafeMode.AUTO;
    private RepositoryLocation remoteMirror;
    /**
     * Backs both the timeout and the fetch-interval accessors, starting at
     * SvnGitSettings.DEFAULT_TIMEOUT.
     */
    private long timeout = SvnGitSettings.DEFAULT_TIMEOUT;
    /**
     * Kept in the order addCredentials created them; duplicate names are allowed.
     */
    private final List<CredentialBuilder> credentialBuilders = new ArrayList<CredentialBuilder>();
    private final List<LocationOptionsBuilder> repositoryBuilders = new ArrayList<LocationOptionsBuilder>();
    private final List<String> jvmOptions = new ArrayList<String>();
    /**
     * Not final, unlike the other lists, because setTestHooks replaces it.
     */
    private List<String> testHooks = new ArrayList<String>();
    private SyncDirection authorsFilter;
    private boolean hooksDebug;
    private boolean translateExternals;
    private long connectTimeout;
    private long readTimeout;
    private boolean strict;
    private String authorsSource;
    /**
     * -1 until setAuthorsFormat stores a value.
     */
    private int authorsFormat = -1;
    private String authorsScript;
    private String authorsArgs;
    private boolean followBranches;
    private LayoutUpdateHooks layoutUpdateHooks;
    private String gitCommand;

    // Global defaults of the translation sections.
    private boolean mapGitCommitter = true;
    /**
     * False until set, while mapGitCommitter starts true.
     */
    private boolean rejectUnmappedGitAuthor;
    private int defaultMaxFileSize = -1;

    // Values of the translation section being loaded.
    private RepositoryLocation repositoryUrl;
    /**
     * Section-level timeouts, kept apart from the global connectTimeout and readTimeout.
     */
    private long repositoryConnectTimeout;
    private long repositoryReadTimeout;
    private boolean httpSpooling;
    /**
     * Read back only by isIgnoreExternals; no getter carries this field's own name.
     */
    private boolean triggerSvnPostReceive;

    /**
     * Each call builds new settings from the current state.
     */
    @NotNull
    public SvnGitSettings build() {
        return new SvnGitSettings(this);
    }

    // Locations and credentials.

    /**
     * A location builder for the named translation section, with the URL last set by
     * setRepositoryUrl; it is built when build() runs.
     */
    @NotNull
    public LocationOptionsBuilder createLocationOptionsBuilder(@NotNull String name) {
        final LocationOptionsBuilder builder = new LocationOptionsBuilder(name);
        // The URL set for the section being loaded belongs to this location alone.
        builder.setSvnBaseUrlValue(repositoryUrl);
        // Clearing means the next section without its own URL gets null, not this one's. After
        // setRepositoryUrl(u), the next call here gives u and the one after gives null.
        repositoryUrl = null;
        // The returned builder is the same instance the list holds, so configuring it configures
        // the kept entry.
        repositoryBuilders.add(builder);
        return builder;
    }

    /**
     * The live list, not a copy.
     */
    @NotNull
    public List<LocationOptionsBuilder> getRepositoryBuilders() {
        return repositoryBuilders;
    }

    /**
     * A credentials builder for the named [auth] section; it is built when build() runs.
     */
    @NotNull
    public CredentialBuilder addCredentials(@NotNull String name) {
        // Names are not checked for duplicates, so two calls with one name add two builders.
        final CredentialBuilder builder = new CredentialBuilder(name);
        credentialBuilders.add(builder);
        return builder;
    }

    /**
     * The live list, in creation order.
     */
    @NotNull
    public List<CredentialBuilder> getCredentialBuilders() {
        return credentialBuilders;
    }

    @Nullable
    public LocationFilter getRepositoryFilter() {
        return repositoryFilter;
    }

    public void setRepositoryFilter(@Nullable LocationFilter repositoryFilter) {
        this.repositoryFilter = repositoryFilter;
    }

    // Values a translation section may override.

    @Nullable
    public IdentityResolver getAuthorsMapping() {
        // Changed by setAuthorMapper, since it reads the same field.
        return authorMapper;
    }

    /**
     * Changed by setCommitterMapper, since it reads the same field.
     */
    @Nullable
    public IdentityResolver getCommittersMapping() {
        return committerMapper;
    }

    public boolean isMapGitCommitter() {
        return mapGitCommitter;
    }

    public void setMapGitCommitter(boolean mapGitCommitter) {
        this.mapGitCommitter = mapGitCommitter;
    }

    public boolean isRejectUnmappedGitAuthor() {
        return rejectUnmappedGitAuthor;
    }

    public void setRejectUnmappedGitAuthor(boolean rejectUnmappedGitAuthor) {
        this.rejectUnmappedGitAuthor = rejectUnmappedGitAuthor;
    }

    /**
     * -1 when no threshold is configured.
     */
    public int getDefaultMaxFileSize() {
        return defaultMaxFileSize;
    }

    /**
     * Passing -1 restores the unset state that getDefaultMaxFileSize documents.
     */
    public void setDefaultMaxFileSize(int defaultMaxFileSize) {
        this.defaultMaxFileSize = defaultMaxFileSize;
    }

    // Values of the translation section being loaded.

    @Nullable
    public RepositoryLocation getRepositoryUrl() {
        // Holds a URL only between setRepositoryUrl and the next createLocationOptionsBuilder,
        // which takes and clears it.
        return repositoryUrl;
    }

    /**
     * A second call before createLocationOptionsBuilder replaces the first URL.
     */
    public void setRepositoryUrl(@Nullable RepositoryLocation repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
    }

    /**
     * Unlike the URL, createLocationOptionsBuilder does not clear this or the read timeout, so
     * each keeps the last stored value until set again.
     */
    public long getRepositoryConnectTimeout() {
        return repositoryConnectTimeout;
    }

    public void setRepositoryConnectTimeout(long repositoryConnectTimeout) {
        this.repositoryConnectTimeout = repositoryConnectTimeout;
    }

    public long getRepositoryReadTimeout() {
        return repositoryReadTimeout;
    }

    public void setRepositoryReadTimeout(long repositoryReadTimeout) {
        this.repositoryReadTimeout = repositoryReadTimeout;
    }

    /**
     * The [svn] fetchInterval of a section with a URL is the timeout the daemon polls on.
     */
    public long getFetchInterval() {
        return timeout;
    }

    /**
     * Writes the same field as setTimeout, so the later call wins: setTimeout(5) then
     * setFetchInterval(9) leaves getTimeout at 9.
     */
    public void setFetchInterval(long fetchInterval) {
        this.timeout = fetchInterval;
    }

    public boolean isHttpSpooling() {
        return httpSpooling;
    }

    public void setHttpSpooling(boolean httpSpooling) {
        this.httpSpooling = httpSpooling;
    }

    /**
     * Only isIgnoreExternals reads what is stored here.
     */
    public void setTriggerSvnPostReceive(boolean triggerSvnPostReceive) {
        this.triggerSvnPostReceive = triggerSvnPostReceive;
    }

    // Global values.

    public DaemonOptions getDaemon() {
        return daemon;
    }

    public void setDaemon(DaemonOptions daemon) {
        this.daemon = daemon;
    }

    /**
     * The daemon options the install command's client runs with: the daemon's own unless set.
     */
    public DaemonOptions getExecutionMode() {
        // Null only when neither value has been set.
        return executionMode != null ? executionMode : daemon;
    }

    /**
     * Setting null restores the fallback to daemon.
     */
    public void setExecutionMode(DaemonOptions executionMode) {
        this.executionMode = executionMode;
    }

    public File getLogsDirectory() {
        return logsDirectory;
    }

    public void setLogsDirectory(File logsDirectory) {
        this.logsDirectory = logsDirectory;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }

    public File getErrorReportFile() {
        return errorReportFile;
    }

    public void setErrorReportFile(File errorReportFile) {
        this.errorReportFile = errorReportFile;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public String getAuthorsFile() {
        return authorsFile;
    }

    public void setAuthorsFile(String authorsFile) {
        this.authorsFile = authorsFile;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    public IdentityResolver getAuthorMapper() {
        return authorMapper;
    }

    public void setAuthorMapper(IdentityResolver authorMapper) {
        this.authorMapper = authorMapper;
    }

    public IdentityResolver getCommitterMapper() {
        return committerMapper;
    }

    public void setCommitterMapper(IdentityResolver committerMapper) {
        this.committerMapper = committerMapper;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public SafeMode getFailSafeMode() {
        return failSafeMode;
    }

    /**
     * Null is accepted and replaces the AUTO default.
     */
    public void setFailSafeMode(SafeMode failSafeMode) {
        this.failSafeMode = failSafeMode;
    }

    public RepositoryLocation getRemoteMirror() {
        return remoteMirror;
    }

    public void setRemoteMirror(RepositoryLocation remoteMirror) {
        this.remoteMirror = remoteMirror;
    }

    /**
     * Reads the same field as getFetchInterval, so both always return the same value.
     */
    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * The live list, with options in the order they were added.
     */
    @NotNull
    public List<String> getJvmOptions() {
        return jvmOptions;
    }

    /**
     * Duplicates are kept, and nothing checks the option text.
     */
    public void addJvmOption(@NotNull String jvmOption) {
        jvmOptions.add(jvmOption);
    }

    /**
     * Returns the current list. setTestHooks later swaps in a new one, so a list taken before that
     * call no longer sees additions.
     */
    @NotNull
    public List<String> getTestHooks() {
        return testHooks;
    }

    /**
     * Replaces the test hooks collected so far by a copy of the given ones.
     */
    public void setTestHooks(@NotNull List<String> testHooks) {
        // The copy keeps later changes to the caller's list out of this builder; a null list
        // throws NullPointerException.
        this.testHooks = new ArrayList<String>(testHooks);
    }

    /**
     * Appends to whichever list is current, including one set by setTestHooks.
     */
    public void addTestHook(@NotNull String testHook) {
        testHooks.add(testHook);
    }

    public SyncDirection getAuthorsFilter() {
        return authorsFilter;
    }

    public void setAuthorsFilter(SyncDirection authorsFilter) {
        this.authorsFilter = authorsFilter;
    }

    public boolean isHooksDebug() {
        return hooksDebug;
    }

    public void setHooksDebug(boolean hooksDebug) {
        this.hooksDebug = hooksDebug;
    }

    public boolean isTranslateExternals() {
        return translateExternals;
    }

    public void setTranslateExternals(boolean translateExternals) {
        this.translateExternals = translateExternals;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Global value, separate from setRepositoryConnectTimeout for the section being loaded.
     */
    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    /**
     * Global value, separate from setRepositoryReadTimeout for the section being loaded.
     */
    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /** The gate SvnGitSettings reads as ignoreExternals: [svn] triggerSvnPostReceive. */
    public boolean isIgnoreExternals() {
        return triggerSvnPostReceive;
    }

    public String getAuthorsSource() {
        return authorsSource;
    }

    public void setAuthorsSource(String authorsSource) {
        this.authorsSource = authorsSource;
    }

    /**
     * Returns -1 when setAuthorsFormat was never called.
     */
    public int getAuthorsFormat() {
        return authorsFormat;
    }

    public void setAuthorsFormat(int authorsFormat) {
        this.authorsFormat = authorsFormat;
    }

    public String getAuthorsScript() {
        return authorsScript;
    }

    public void setAuthorsScript(String authorsScript) {
        this.authorsScript = authorsScript;
    }

    public String getAuthorsArgs() {
        return authorsArgs;
    }

    public void setAuthorsArgs(String authorsArgs) {
        this.authorsArgs = authorsArgs;
    }

    public boolean isFollowBranches() {
        return followBranches;
    }

    public void setFollowBranches(boolean followBranches) {
        this.followBranches = followBranches;
    }

    public LayoutUpdateHooks getLayoutUpdateHooks() {
        return layoutUpdateHooks;
    }

    public void setLayoutUpdateHooks(LayoutUpdateHooks layoutUpdateHooks) {
        this.layoutUpdateHooks = layoutUpdateHooks;
    }

    public String getGitCommand() {
        return gitCommand;
    }

    public void setGitCommand(String gitCommand) {
        this.gitCommand = gitCommand;
    }

    /**
     * Declared after the accessors but, like the other fields, null until setJavaHome runs.
     */
    @Nullable
    private String javaHome;

    @Nullable
    public String getJavaHome() {
        return javaHome;
    }

    public void setJavaHome(@Nullable String javaHome) {
        this.javaHome = javaHome;
    }
}
