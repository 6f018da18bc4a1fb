/*
 * Gathers the settings of one launch into a snapshot. The package-private constructor pulls each
 * value from a LaunchConfigParams once, through one resolve method per field. Most getters then
 * hand back what was stored. Most resolvers copy the params value as is. A few fill in a default
 * when the params give null: log level INFO, a new AuthorIdentFactory, IdentFactory.DEFAULT,
 * SyncMode.AUTO, and a filter that accepts every ref. Ref names are gathered into an unmodifiable
 * ordered set. The mirror type, the executable and the single ref are worked out from the stored
 * fields on each call rather than stored.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.ident.IdentFactory;
import com.miratra.svngitkit.core.remote.RemoteInfo;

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
import org.tmatesoft.translator.chook.AuthorIdentFactory;
import org.tmatesoft.translator.chook.MarkerSource;
import org.tmatesoft.translator.chook.RepositoryHandle;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.daemon.DaemonOptions;

/**
 * Also serves as a MarkerSource, answering with the marker and marker revision copied from the
 * params at construction.
 */
public class LaunchConfig implements MarkerSource {

    private static final String NOVERIFY_FLAG = "-noverify";
    private static final String INTERPRETER_FLAG = "-Xint";
    private static final String HEADLESS_FLAG = "-Djava.awt.headless=true";
    private static final String NO_JNA_FLAG = "-Djna.nosys=true";

    /**
     * Built with Arrays.asList, so the list has a fixed size: set and get work, but add or remove
     * throws UnsupportedOperationException.
     */
    static final List<String> DEFAULT_JVM_ARGS = Arrays.asList(NOVERIFY_FLAG, INTERPRETER_FLAG, HEADLESS_FLAG, NO_JNA_FLAG);

    public static final boolean VERBOSE_LOGGING = true;
    public static final boolean SHOW_PROGRESS = true;

    public static final boolean DEBUG_MODE = false;
    public static final long TIMEOUT_SECONDS = 60;
    public static final Level DEFAULT_LEVEL = Level.INFO;

    /**
     * Stands in for a missing params filter in resolveRefFilter, so with no filter the name of
     * every ref record is kept.
     */
    public static final RefFilter NO_FILTER = new RefFilter() {
        @Override
        public boolean accepts(RefName name) {
            return true;
        }
    };

    // daemon setup
    @NotNull
    private final DaemonOptions daemon;
    @NotNull
    private final File directory;
    @NotNull
    private final Level level;
    @NotNull
    private final File logFile;
    private final boolean verbose;
    private final boolean showProgress;
    @Nullable
    private final String description;

    @Nullable
    private final String userName;
    @Nullable
    private final String executable;

    @NotNull
    private final IdentFactory authorIdentFactory;

    @NotNull
    private final IdentFactory committerIdentFactory;
    private final boolean readOnly;

    private SyncMode syncMode;
    @Nullable
    private final RemoteInfo remoteInfo;
    private final long timeout;

    @NotNull
    private final List<AuthEntry> entries;

    @NotNull
    private final Set<RefName> refFilterSet;

    @NotNull
    private final List<String> argsList;
    @Nullable
    private final SyncDirection direction;

    private final boolean enabled;
    private List<String> extraArgs;
    private final boolean background;
    private final long pollInterval;
    private final long idleTimeout;
    private final boolean keepAlive;
    private final boolean debug;
    private final String marker;
    private final int markerRevision;
    private final String displayName;
    private final String comment;
    private final boolean dryRun;
    @NotNull
    private final RepositoryHandle handle;

    /**
     * No resolver reads another field of this object, so the order of these assignments carries no
     * dependency. The params object itself is not kept. This constructor does not copy the lists
     * returned by getArgs and getExtraArgs; it stores them as given.
     */
    LaunchConfig(@NotNull LaunchConfigParams params) {
        daemon = resolveDaemon(params);

        directory = resolveDirectory(params);
        level = resolveLevel(params);
        logFile = resolveLogFile(params);
        verbose = resolveVerbose(params);
        showProgress = resolveShowProgress(params);
        description = resolveDescription(params);

        userName = resolveUserName(params);
        executable = resolveExecutable(params);
        authorIdentFactory = resolveAuthorIdentFactory(params);
        committerIdentFactory = resolveCommitterIdentFactory(params);
        readOnly = params.isReadOnly();

        syncMode = resolveSyncMode(params);
        remoteInfo = resolveRemoteInfo(params);
        timeout = resolveTimeout(params);
        entries = resolveEntries(params);
        refFilterSet = resolveRefFilter(params);
        argsList = resolveArgs(params);

        extraArgs = resolveExtraArgs(params);
        direction = resolveDirection(params);
        enabled = isEnabled(params);
        background = resolveBackground(params);
        pollInterval = resolvePollInterval(params);
        idleTimeout = resolveIdleTimeout(params);
        keepAlive = resolveKeepAlive(params);
        handle = params.getHandle();
        debug = resolveDebug(params);
        marker = params.getMarker();
        markerRevision = params.getMarkerRevision();
        displayName = params.getDisplayName();
        comment = params.getComment();
        dryRun = params.isDryRun();
    }

    private boolean isEnabled(@NotNull LaunchConfigParams params) {
        return params.isEnabled();
    }

    @NotNull
    private List<String> resolveArgs(@NotNull LaunchConfigParams params) {
        return params.getArgs();
    }

    @NotNull
    private List<String> resolveExtraArgs(@NotNull LaunchConfigParams params) {
        return params.getExtraArgs();
    }

    @Nullable
    private SyncDirection resolveDirection(@NotNull LaunchConfigParams params) {
        return params.getDirection();
    }

    @NotNull
    private DaemonOptions resolveDaemon(@NotNull LaunchConfigParams params) {
        // The daemon options, directory and log file each pass through Log.notNull before landing
        // in a @NotNull field.
        return Log.notNull(params.getDaemonOptions());
    }

    @NotNull
    private File resolveDirectory(@NotNull LaunchConfigParams params) {
        return Log.notNull(params.getDirectory());
    }

    /**
     * A null level in the params falls back to DEFAULT_LEVEL (INFO), so getLevel never returns
     * null.
     */
    private Level resolveLevel(LaunchConfigParams params) {
        Level level = params.getLevel();
        if (level == null) {
            return DEFAULT_LEVEL;
        }
        return level;
    }

    @NotNull
    private File resolveLogFile(@NotNull LaunchConfigParams params) {
        return Log.notNull(params.getLogFile());
    }

    private boolean resolveVerbose(@NotNull LaunchConfigParams params) {
        return params.isVerbose();
    }

    private boolean resolveShowProgress(@NotNull LaunchConfigParams params) {
        return params.isShowProgress();
    }

    @Nullable
    private String resolveDescription(@NotNull LaunchConfigParams params) {
        return params.getDescription();
    }

    private String resolveUserName(@NotNull LaunchConfigParams params) {
        return params.getUserName();
    }

    private String resolveExecutable(@NotNull LaunchConfigParams params) {
        return params.getExecutable();
    }

    @NotNull
    private IdentFactory resolveAuthorIdentFactory(@NotNull LaunchConfigParams params) {
        // Each config built without an author factory gets its own new AuthorIdentFactory, while
        // the committer default below is the shared IdentFactory.DEFAULT instance.
        final IdentFactory factory = params.getAuthorIdentFactory();
        if (factory == null) {
            return new AuthorIdentFactory();
        }
        return factory;
    }

    @NotNull
    private IdentFactory resolveCommitterIdentFactory(@NotNull LaunchConfigParams params) {
        final IdentFactory factory = params.getCommitterIdentFactory();
        if (factory == null) {
            return IdentFactory.DEFAULT;
        }
        return factory;
    }

    /**
     * A null mode becomes SyncMode.AUTO, so getSyncMode never returns null.
     */
    private SyncMode resolveSyncMode(@NotNull LaunchConfigParams params) {
        SyncMode mode = params.getSyncMode();
        if (mode == null) {
            return SyncMode.AUTO;
        }
        return mode;
    }

    @Nullable
    private RemoteInfo resolveRemoteInfo(@NotNull LaunchConfigParams params) {
        return params.getRemoteInfo();
    }

    public long resolveTimeout(@NotNull LaunchConfigParams params) {
        return params.getTimeout();
    }

    @NotNull
    private List<AuthEntry> resolveEntries(@NotNull LaunchConfigParams params) {
        // The LinkedHashSet drops duplicate entries (by equals) and keeps the order in which they
        // were first seen. For example, mappings yielding A, B, A give [A, B]. The result is a new
        // ArrayList built from that set.
        final LinkedHashSet<AuthEntry> set = new LinkedHashSet<AuthEntry>();
        for (EntryMapping mapping : params.getEntryMappings()) {
            set.add(mapping.getEntry());
        }
        return new ArrayList<AuthEntry>(set);
    }

    @NotNull
    private Set<RefName> resolveRefFilter(@NotNull LaunchConfigParams params) {
        // A null filter becomes NO_FILTER, so every record's name passes the test below.
        RefFilter filter = params.getRefFilter();
        if (filter == null) {
            filter = NO_FILTER;
        }
        // Only names the filter accepts are kept, and a repeated name keeps its first position.
        // For example, records a, b, a with a filter accepting only a give {a}. The set is wrapped
        // unmodifiable before it is stored, so callers of getRefFilterSet cannot change it.
        final LinkedHashSet<RefName> set = new LinkedHashSet<RefName>();
        for (RefRecord record : params.getRefRecords()) {
            final RefName ref = record.getRefName();
            if (filter.accepts(ref)) {
                set.add(ref);
            }
        }
        return Collections.unmodifiableSet(set);
    }

    private boolean resolveBackground(@NotNull LaunchConfigParams params) {
        return params.isBackground();
    }

    private long resolvePollInterval(LaunchConfigParams params) {
        return params.getPollInterval();
    }

    private long resolveIdleTimeout(LaunchConfigParams params) {
        return params.getIdleTimeout();
    }

    private boolean resolveKeepAlive(LaunchConfigParams params) {
        return params.isKeepAlive();
    }

    private boolean resolveDebug(LaunchConfigParams params) {
        return params.isDebug();
    }

    @NotNull
    public MirrorType getMirrorType() {
        // Worked out on each call: no RemoteInfo means a local mirror, and any non-null RemoteInfo
        // means a remote mirror.
        return remoteInfo == null ? MirrorType.LOCAL_MIRROR : MirrorType.REMOTE_MIRROR;
    }

    @NotNull
    public DaemonOptions getDaemon() {
        return daemon;
    }

    @NotNull
    public List<String> getArgs() {
        return argsList;
    }

    @NotNull
    public List<String> getExtraArgs() {
        return extraArgs;
    }

    @NotNull
    public File getDirectory() {
        return directory;
    }

    @NotNull
    public Level getLevel() {
        return level;
    }

    @NotNull
    public File getLogFile() {
        return logFile;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @Nullable
    public String getExecutable() {
        // An executable given in the params wins. Otherwise the daemon options are asked on every
        // call, so this returns null only when the params gave none and the daemon options also
        // return null.
        if (executable != null) {
            return executable;
        }

        return getDaemon().getExecutable();
    }

    @NotNull
    public IdentFactory getAuthorIdentFactory() {
        return authorIdentFactory;
    }

    @NotNull
    public IdentFactory getCommitterIdentFactory() {
        return committerIdentFactory;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public SyncMode getSyncMode() {
        return syncMode;
    }

    @Nullable
    public RemoteInfo getRemoteInfo() {
        return remoteInfo;
    }

    public long getTimeout() {
        return timeout;
    }

    @Nullable
    public SyncDirection getDirection() {
        return direction;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isBackground() {
        return background;
    }

    @NotNull
    public List<AuthEntry> getEntries() {
        return entries;
    }

    public long getPollInterval() {
        return pollInterval;
    }

    public long getIdleTimeout() {
        return idleTimeout;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    @NotNull
    public Set<RefName> getRefFilterSet() {
        return refFilterSet;
    }

    @NotNull
    public RepositoryHandle getBundle() {
        return handle;
    }

    public boolean isDebug() {
        return debug;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    @Nullable
    @Override
    public String getMarker() {
        return marker;
    }

    /**
     * Both marker values are fixed at construction, unlike RepositorySettings, which reads its
     * marker values from its file on each call.
     */
    @Override
    public int getMarkerRevision() {
        return markerRevision;
    }

    /**
     * Meant for configs whose ref set holds at most one name, and Log.assertTrue is handed exactly
     * that condition. The first element of the set is returned, or null when the set is empty.
     */
    @Nullable
    public RefName getSingleRef() {
        final Set<RefName> refs = getRefFilterSet();
        Log.assertTrue(refs.size() <= 1);
        final Iterator<RefName> it = refs.iterator();
        return it.hasNext() ? it.next() : null;
    }
}
