/*
 * Holds the settings of one repository, read from a RepositoryConfigBuilder once at construction,
 * with defaults supplied where the builder left some values null. Most values are copied as they
 * are, but the builder's credential and location sub-builders are built during construction. The
 * built locations are also filtered and exposed as a read-only set. Many getters at the end are
 * alternate names that return the same fields, and getFirstLocation expects at most one location.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.tmatesoft.translator.daemon.RepoDir;
import org.tmatesoft.translator.repository.LayoutUpdateListener;
import org.tmatesoft.translator.repository.PersonIdentFactory;
import org.tmatesoft.translator.repository.RepositoryLocation2;
import org.tmatesoft.translator.chook.SyncDirection;

/**
 * Immutable snapshot of a RepositoryConfigBuilder, except for safeMode and testHooks, which are
 * non-final fields.
 */
public class RepositoryConfig implements RepositoryLocation2 {

    private static final String NO_VERIFY_OPTION = "-noverify";
    private static final String XINT_OPTION = "-Xint";
    private static final String HEADLESS_OPTION = "-Djava.awt.headless=true";
    private static final String JNA_NOSYS_OPTION = "-Djna.nosys=true";

    /**
     * Fixed-size list from Arrays.asList: set works, but add or remove throws
     * UnsupportedOperationException.
     */
    static final List DEFAULT_JVM_OPTIONS = Arrays.asList(NO_VERIFY_OPTION, XINT_OPTION, HEADLESS_OPTION, JNA_NOSYS_OPTION);
    public static final long DEFAULT_TIMEOUT_SECONDS = 60;
    public static final Level DEFAULT_LOG_LEVEL = Level.INFO;
    /**
     * One shared instance, used whenever the builder has no filter.
     */
    public static final LocationFilter DEFAULT_FILTER = new AcceptAllFilter();

    private final RepoDir repoDir;
    private final File errorReportFile;
    private final Level logLevel;
    private final File logDir;
    private final boolean hooksDebug;
    private final String defaultDomain;
    private final String gitPath;
    private final String javaHome;
    private final IdentityResolver mapper;
    private SafeMode safeMode;
    private final RepositoryLocation url;
    /**
     * Built credential objects in first-seen order, held in a new ArrayList separate from the
     * builder's settings list.
     */
    private final List credentials;
    /**
     * Read-only view over the built, filtered locations, in first-seen order.
     */
    private final Set locations;
    private final List javaOptions;
    private final SyncDirection failOnTranslation;
    private final boolean shared;
    private List testHooks;
    private final boolean refresh;
    private final long minimalRevision;
    private final long connectTimeout;
    private final long readTimeout;
    private final boolean httpSpooling;
    private final boolean triggerSvnPostReceive;
    private final String path;
    private final int revision;
    /**
     * Never null: the builder starts with LayoutUpdateListener.NONE, and its setter maps null to
     * NONE.
     */
    private final LayoutUpdateListener layoutUpdateListener;

    /**
     * repoDir, errorReportFile and logDir go through Check.notNull. Null log level, mapper and safe
     * mode are replaced by defaults. javaOptions and testHooks are the builder's own lists, not
     * copies, so later builder edits show through.
     */
    RepositoryConfig(RepositoryConfigBuilder builder) {
        this.repoDir = readRepoDir(builder);
        this.errorReportFile = readErrorReportFile(builder);
        this.logLevel = readLogLevel(builder);
        this.logDir = readLogDir(builder);
        this.hooksDebug = readHooksDebug(builder);
        this.defaultDomain = readDefaultDomain(builder);
        this.gitPath = readGitPath(builder);
        this.javaHome = readJavaHome(builder);
        this.mapper = readMapper(builder);
        this.safeMode = readSafeMode(builder);
        this.url = readUrl(builder);
        this.minimalRevision = readMinimalRevision(builder);
        this.credentials = readCredentials(builder);
        this.locations = readLocations(builder);
        this.javaOptions = readJavaOptions(builder);
        this.testHooks = readTestHooks(builder);
        this.failOnTranslation = readFailOnTranslation(builder);
        this.shared = readShared(builder);
        this.refresh = readRefresh(builder);
        this.connectTimeout = readConnectTimeout(builder);
        this.readTimeout = readReadTimeout(builder);
        this.httpSpooling = readHttpSpooling(builder);
        this.layoutUpdateListener = builder.getLayoutUpdateListener();
        this.triggerSvnPostReceive = readTriggerSvnPostReceive(builder);
        this.path = builder.getPath();
        this.revision = builder.getRevision();
    }

    private boolean readShared(RepositoryConfigBuilder builder) {
        return builder.isShared();
    }

    private List readJavaOptions(RepositoryConfigBuilder builder) {
        return builder.getJavaOptions();
    }

    private List readTestHooks(RepositoryConfigBuilder builder) {
        return builder.getTestHooks();
    }

    private SyncDirection readFailOnTranslation(RepositoryConfigBuilder builder) {
        return builder.getFailOnTranslation();
    }

    private RepoDir readRepoDir(RepositoryConfigBuilder builder) {
        return (RepoDir) Log.notNull(builder.getRepoDir());
    }

    private File readErrorReportFile(RepositoryConfigBuilder builder) {
        return (File) Log.notNull(builder.getErrorReportFile());
    }

    private Level readLogLevel(RepositoryConfigBuilder builder) {
        Level level = builder.getLogLevel();
        if (level == null) {
            return DEFAULT_LOG_LEVEL;
        }
        return level;
    }

    private File readLogDir(RepositoryConfigBuilder builder) {
        return (File) Log.notNull(builder.getLogDir());
    }

    private boolean readHooksDebug(RepositoryConfigBuilder builder) {
        return builder.isHooksDebug();
    }

    private String readDefaultDomain(RepositoryConfigBuilder builder) {
        return builder.getDefaultDomain();
    }

    private String readGitPath(RepositoryConfigBuilder builder) {
        return builder.getGitPath();
    }

    private String readJavaHome(RepositoryConfigBuilder builder) {
        return builder.getJavaHome();
    }

    private IdentityResolver readMapper(RepositoryConfigBuilder builder) {
        // With no mapper set, each config gets its own new PersonIdentFactory instead of sharing
        // one.
        IdentityResolver value = builder.getMapper();
        if (value == null) {
            value = new PersonIdentFactory();
        }
        return value;
    }

    /**
     * The builder already starts at AUTO, so this default only applies after setSafeMode(null).
     */
    private SafeMode readSafeMode(RepositoryConfigBuilder builder) {
        SafeMode safeMode = builder.getSafeMode();
        if (safeMode == null) {
            safeMode = SafeMode.AUTO;
        }
        return safeMode;
    }

    private RepositoryLocation readUrl(RepositoryConfigBuilder builder) {
        return builder.getUrl();
    }

    public long readMinimalRevision(RepositoryConfigBuilder builder) {
        return builder.getMinimalRevision();
    }

    /**
     * Each CredentialBuilder is built here. The LinkedHashSet drops equal results and keeps
     * first-seen order.
     */
    private List readCredentials(RepositoryConfigBuilder builder) {
        Set values = new LinkedHashSet();
        for (CredentialBuilder settings : (List<CredentialBuilder>) builder.getSettings()) {
            values.add(settings.build());
        }
        // The returned list is a new mutable ArrayList; later changes to the builder's settings
        // list do not reach it.
        return new ArrayList(values);
    }

    /**
     * Each location builder is built even when the filter then rejects the result, and accepted
     * locations are deduplicated by equals in first-seen order. Example: builders yielding L1, L2
     * and another L1, with a filter that rejects L2, give the set {L1}.
     */
    private Set readLocations(RepositoryConfigBuilder builder) {
        Set locations = new LinkedHashSet();
        LocationFilter filter = builder.getFilter();
        if (filter == null) {
            filter = DEFAULT_FILTER;
        }
        for (LocationOptionsBuilder locationBuilder : (List<LocationOptionsBuilder>) builder.getLocations()) {
            LocationOptions location = locationBuilder.build();
            if (filter.accept(location)) {
                locations.add(location);
            }
        }
        // Callers can read the set but not change it; add or remove throws
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(locations);
    }

    private boolean readRefresh(RepositoryConfigBuilder builder) {
        return builder.isRefresh();
    }

    private boolean readTriggerSvnPostReceive(RepositoryConfigBuilder builder) {
        return builder.isTriggerSvnPostReceive();
    }

    private long readConnectTimeout(RepositoryConfigBuilder builder) {
        return builder.getConnectTimeout();
    }

    private long readReadTimeout(RepositoryConfigBuilder builder) {
        return builder.getReadTimeout();
    }

    private boolean readHttpSpooling(RepositoryConfigBuilder builder) {
        return builder.isHttpSpooling();
    }

    /**
     * A config without a URL counts as a local mirror, and any URL makes it a remote mirror.
     */
    public MirrorType getMirrorType() {
        return url == null ? MirrorType.LOCAL_MIRROR : MirrorType.REMOTE_MIRROR;
    }

    public RepoDir getRepoDir() {
        return repoDir;
    }

    public List getJavaOptions() {
        return javaOptions;
    }

    public List getTestHooks() {
        return testHooks;
    }

    public File getErrorReportFile() {
        return errorReportFile;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public File getLogDir() {
        return logDir;
    }

    public boolean isHooksDebug() {
        return hooksDebug;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public String getGitPath() {
        return gitPath;
    }

    /**
     * With no explicit javaHome, the repo dir's command name (the daemon's Java home) is used.
     */
    public String getJavaHome() {
        if (javaHome != null) {
            return javaHome;
        }
        return getRepoDir().getCommandName();
    }

    public IdentityResolver getMapper() {
        return mapper;
    }

    public SafeMode getSafeMode() {
        return safeMode;
    }

    public RepositoryLocation getUrl() {
        return url;
    }

    public long getMinimalRevision() {
        return minimalRevision;
    }

    public SyncDirection getFailOnTranslation() {
        return failOnTranslation;
    }

    public boolean isSharedRepository() {
        return shared;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public boolean isHttpSpooling() {
        return httpSpooling;
    }

    public Set getLocations() {
        return locations;
    }

    public LayoutUpdateListener getLayoutUpdateListener() {
        return layoutUpdateListener;
    }

    public boolean isTriggerSvnPostReceive() {
        return triggerSvnPostReceive;
    }

    /**
     * Path and revision come from the builder unchanged; revision stays -1 unless the builder set
     * it.
     */
    @Override
    public String getPath() {
        return path;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    /**
     * Log.check is handed whether there is at most one location. With none, null is returned;
     * otherwise the first location in insertion order is returned.
     */
    public LocationOptions getFirstLocation() {
        Set values = getLocations();
        Log.check(values.size() <= 1);
        Iterator iterator = values.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        return (LocationOptions) iterator.next();
    }

    // The names under which the other files read the same values.

    /**
     * The daemon that serves this repository.
     */
    public RepoDir getDaemonSettings() {
        return getRepoDir();
    }

    public RepoDir getDaemonConfig() {
        return getRepoDir();
    }

    public RepoDir getDaemonOptions() {
        return getRepoDir();
    }

    /**
     * Same field as getUrl, so it is null exactly when getMirrorType reports a local mirror.
     */
    public RepositoryLocation getSvnUrl() {
        return getUrl();
    }

    public RepositoryLocation getRepoUrl() {
        return getUrl();
    }

    public Set getLocationOptions() {
        return getLocations();
    }

    public Set getRepositories() {
        return getLocations();
    }

    public File getLogsDir() {
        return getLogDir();
    }

    public boolean isSpoolEnabled() {
        return isHttpSpooling();
    }

    /**
     * The configured credential entries (one per [auth] section the locations name).
     */
    public List<CredentialEntry> getCredentials() {
        // Unchecked cast of the stored raw list; its elements are the objects
        // CredentialBuilder.build returned.
        return (List<CredentialEntry>) credentials;
    }

    /**
     * The lower bound of the read timeout over svn+ssh (SvnAuthProvider keeps the read timeout 20
     * above it); held in minimalRevision, the field the [core] timeout of the twin settings fills.
     */
    public long getMinReadTimeout() {
        return getMinimalRevision();
    }

    /**
     * Alias of getFirstLocation, so it goes through the same at-most-one check.
     */
    public LocationOptions getLocation() {
        return getFirstLocation();
    }
}
