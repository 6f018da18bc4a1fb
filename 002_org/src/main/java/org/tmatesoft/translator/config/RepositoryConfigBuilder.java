/*
 * Collects repository settings through setters and add methods, and turns them into a
 * RepositoryConfig on build. Scalar fields are plain values; some setters chain by returning this
 * and others return nothing. addSetting and addLocation create sub-builders, append them to
 * internal lists and return them so the caller can fill them in, and every build call builds them
 * again. RepositoryConfig replaces a null log level, mapper, safe mode or filter with its own
 * defaults.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.tmatesoft.translator.daemon.RepoDir;
import org.tmatesoft.translator.repository.LayoutUpdateListener;
import org.tmatesoft.translator.chook.SyncDirection;

/**
 * Mutable collector for RepositoryConfig. Collections are kept as live lists that a built config
 * shares for java options and test hooks.
 */
public final class RepositoryConfigBuilder {

    private RepoDir repoDir;
    private File errorReportFile;
    private Level logLevel;
    private File logDir;
    private boolean hooksDebug;
    private String defaultDomain;
    private String gitPath;
    private String javaHome;
    private IdentityResolver mapper;
    private SafeMode safeMode;
    private LocationFilter filter;
    /**
     * Final and returned directly by getJavaOptions, so callers and every built config work on
     * this same list.
     */
    private final List javaOptions = new ArrayList();
    private final List testHooks = new ArrayList();
    private SyncDirection failOnTranslation;
    private boolean shared;
    private RepositoryLocation url;
    private long minimalRevision;
    /**
     * CredentialBuilders added by addSetting, in call order; RepositoryConfig builds each one and
     * drops equal results.
     */
    private final List settings = new ArrayList();
    /**
     * LocationOptionsBuilders added by addLocation, in call order; RepositoryConfig builds and
     * filters them.
     */
    private final List locations = new ArrayList();
    private boolean refresh;
    private long connectTimeout;
    private long readTimeout;
    private boolean httpSpooling;
    private boolean triggerSvnPostReceive;
    private int streamFileThreshold;
    /**
     * Path and revision pass unchanged to the config's getPath and getRevision.
     */
    private String path;
    private int revision;
    private LayoutUpdateListener layoutUpdateListener;

    /**
     * Defaults are safe mode AUTO, refresh on, a no-op layout listener, and -1 for
     * streamFileThreshold and revision. Timeouts and minimalRevision start at 0.
     */
    public RepositoryConfigBuilder() {
        safeMode = SafeMode.AUTO;
        refresh = true;
        layoutUpdateListener = LayoutUpdateListener.NONE;
        streamFileThreshold = -1;
        path = null;
        revision = -1;
    }

    public boolean isTriggerSvnPostReceive() {
        return triggerSvnPostReceive;
    }

    public void setTriggerSvnPostReceive(boolean triggerSvnPostReceive) {
        this.triggerSvnPostReceive = triggerSvnPostReceive;
    }

    public RepoDir getRepoDir() {
        return repoDir;
    }

    public RepositoryConfigBuilder setRepoDir(RepoDir repoDir) {
        this.repoDir = repoDir;
        return this;
    }

    public File getErrorReportFile() {
        return errorReportFile;
    }

    public RepositoryConfigBuilder setErrorReportFile(File errorReportFile) {
        this.errorReportFile = errorReportFile;
        return this;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    /**
     * A null level makes the built config use INFO.
     */
    public RepositoryConfigBuilder setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public File getLogDir() {
        return logDir;
    }

    public RepositoryConfigBuilder setLogDir(File logDir) {
        this.logDir = logDir;
        return this;
    }

    public SafeMode getSafeMode() {
        return safeMode;
    }

    /**
     * null is allowed here; the built config then uses AUTO.
     */
    public void setSafeMode(SafeMode safeMode) {
        this.safeMode = safeMode;
    }

    /**
     * Appends in call order, duplicates included. Configs already built also see the addition,
     * because they hold this same list.
     */
    public RepositoryConfigBuilder addJavaOption(String javaOption) {
        javaOptions.add(javaOption);
        return this;
    }

    /**
     * Like java options, this list is shared with configs already built.
     */
    public RepositoryConfigBuilder addTestHook(String testHook) {
        testHooks.add(testHook);
        return this;
    }

    public boolean isHooksDebug() {
        return hooksDebug;
    }

    public void setHooksDebug(boolean hooksDebug) {
        this.hooksDebug = hooksDebug;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public RepositoryConfigBuilder setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
        return this;
    }

    public String getGitPath() {
        return gitPath;
    }

    public RepositoryConfigBuilder setGitPath(String gitPath) {
        this.gitPath = gitPath;
        return this;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public RepositoryConfigBuilder setJavaHome(String javaHome) {
        this.javaHome = javaHome;
        return this;
    }

    public IdentityResolver getMapper() {
        return mapper;
    }

    /**
     * A null mapper makes each built config create its own PersonIdentFactory.
     */
    public RepositoryConfigBuilder setMapper(IdentityResolver mapper) {
        this.mapper = mapper;
        return this;
    }

    public List getTestHooks() {
        return testHooks;
    }

    public SyncDirection getFailOnTranslation() {
        return failOnTranslation;
    }

    public void setFailOnTranslation(SyncDirection failOnTranslation) {
        this.failOnTranslation = failOnTranslation;
    }

    public RepositoryLocation getUrl() {
        return url;
    }

    public void setUrl(RepositoryLocation url) {
        this.url = url;
    }

    public long getMinimalRevision() {
        return minimalRevision;
    }

    public void setMinimalRevision(long minimalRevision) {
        this.minimalRevision = minimalRevision;
    }

    public List getJavaOptions() {
        return javaOptions;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    /**
     * The returned CredentialBuilder stays in this builder's list and is built again on every
     * build call, so setup done on it before build takes effect.
     */
    public CredentialBuilder addSetting(String path) {
        CredentialBuilder builder = new CredentialBuilder(path);
        getSettings().add(builder);
        return builder;
    }

    public List getSettings() {
        return settings;
    }

    public LocationFilter getFilter() {
        return filter;
    }

    /**
     * A null filter means every built location is kept.
     */
    public void setFilter(LocationFilter filter) {
        this.filter = filter;
    }

    /**
     * Returns the new sub-builder for further setup; on every later build call it is built and
     * then checked by the filter.
     */
    public LocationOptionsBuilder addLocation(String sourceUrl) {
        LocationOptionsBuilder builder = new LocationOptionsBuilder(sourceUrl);
        getLocations().add(builder);
        return builder;
    }

    /**
     * Package-private so that RepositoryConfig can iterate over the raw location builders.
     */
    final List getLocations() {
        return locations;
    }

    /**
     * Each call builds a new config from the current state. Configs built from the same builder
     * share its java option and test hook lists.
     */
    public RepositoryConfig build() {
        return new RepositoryConfig(this);
    }

    /**
     * Both timeouts start at 0 and are copied to the config as given, with no unit conversion in
     * either class.
     */
    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setHttpSpooling(boolean httpSpooling) {
        this.httpSpooling = httpSpooling;
    }

    public boolean isHttpSpooling() {
        return httpSpooling;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public LayoutUpdateListener getLayoutUpdateListener() {
        return layoutUpdateListener;
    }

    /**
     * null is mapped to NONE, so configs always receive a listener.
     */
    public void setLayoutUpdateListener(LayoutUpdateListener layoutUpdateListener) {
        if (layoutUpdateListener == null) {
            layoutUpdateListener = LayoutUpdateListener.NONE;
        }
        this.layoutUpdateListener = layoutUpdateListener;
    }

    public int getStreamFileThreshold() {
        return streamFileThreshold;
    }

    /**
     * Starts at -1; RepositoryConfig does not read it.
     */
    public void setStreamFileThreshold(int streamFileThreshold) {
        this.streamFileThreshold = streamFileThreshold;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    /**
     * The [svn] fetchInterval of the last section with a URL, as the loader hands it over; the
     * built RepositoryConfig does not keep it (like streamFileThreshold).
     */
    private long fetchInterval;

    public long getFetchInterval() {
        return fetchInterval;
    }

    public void setFetchInterval(long fetchInterval) {
        this.fetchInterval = fetchInterval;
    }
}
