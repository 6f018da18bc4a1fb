/*
 * Wraps one JGit repository together with its git-svn configuration, metadata and SVN connection,
 * for either a working tree or a bare directory. The static open and wrap methods pick a layout
 * and build an instance. The constructor and ensureInitialized then load the Git config, path
 * encoding, metadata, ref-name codec and remote configuration. setStateCleared drops those caches
 * so that reopenRepository or close can reload or release them. Object reads and writes go through
 * JGit inserters and rev walks, while ref tracking, commit metadata and merge-info lookups go to
 * helper objects created on first use. Many public methods near the end are alternate names that
 * forward to the main ones.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.cli.GitCommandRunner;
import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.eol.ContentFilter;
import com.miratra.svngitkit.core.internal.encoding.CharsetPathEncoder;
import com.miratra.svngitkit.core.internal.encoding.TextSource;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.BranchName;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Config2;
import com.miratra.svngitkit.core.fetch.DetachedState;
import com.miratra.svngitkit.core.fetch.GitSvnSettings;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.RevisionStore;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;

public class GitSvnRepository
{
    /**
     * One shared canceller for every instance in the process; its check never signals
     * cancellation.
     */
    public static final ISVNCanceller canceller;
    /**
     * The platform path encoding: sun.jnu.encoding when that property is set, otherwise
     * file.encoding. addRemote uses it as the default svn.pathnameencoding when the options do not
     * ask for UTF-8.
     */
    public static final String systemEncoding;
    /**
     * Written into the metadata by addRemote; it stays "?" until setProgramCreationVersion is
     * called.
     */
    public static String programCreationVersion;
    /**
     * Mutable statics shared by every instance in the process; both start at 0.
     */
    public static int retryCount;
    public static int threadLimit;
    private static final boolean isWindows;
    /**
     * The git command that getExternalStorage probes when the metadata names no git path.
     */
    private static final String defaultBackend = "git";

    static {
        canceller = new CancellerHolder();
        // sun.jnu.encoding is the JVM's encoding for file names; file.encoding is the fallback
        // when that property is absent.
        String encoding = System.getProperty("sun.jnu.encoding");
        if (encoding == null) {
            encoding = System.getProperty("file.encoding");
        }
        systemEncoding = encoding;
        GitSvnRepository.programCreationVersion = "?";
        GitSvnRepository.retryCount = 0;
        GitSvnRepository.threadLimit = 0;
        final String osName = System.getProperty("os.name");
        // A case-insensitive substring test, so any os.name containing "windows" counts; a missing
        // os.name means not Windows.
        isWindows = (osName != null && StringUtils.toLowerCase(osName).indexOf("windows") != -1);
    }

    public static void setProgramCreationVersion(@NotNull final String version) {
        GitSvnRepository.programCreationVersion = version;
    }

    public static void setRetryCount(final int retries) {
        GitSvnRepository.retryCount = retries;
    }

    public static void setThreadLimit(final int limit) {
        GitSvnRepository.threadLimit = limit;
    }

    @NotNull
    public static GitSvnRepository open(@NotNull final File root, @Nullable final SvnSessionCallbacks callbacks, @NotNull final Config2 options) {
        // File mode is turned on by default on every platform except Windows.
        return open(root, callbacks, options, !isWindows());
    }

    @NotNull
    public static GitSvnRepository open(@NotNull final File root, @Nullable final SvnSessionCallbacks callbacks, @NotNull final Config2 options, final boolean fileMode) {
        // The working-tree layout is tried first, and the bare layout is probed only when that one
        // is invalid. If neither is valid, the working-tree layout is kept and the repository is
        // opened as non-bare.
        RepositoryDetector layout = RepositoryDetector.detect(root);
        boolean isBare = false;
        if (!layout.isValid()) {
            final RepositoryDetector bareLayout = RepositoryDetector.detectBare(root);
            isBare = bareLayout.isValid();
            if (isBare) {
                layout = bareLayout;
            }
        }
        FileRepository repository;
        try {
            repository = createFileRepository(layout.getGitDir(), options.getFS(), isBare);
        }
        catch (IOException e) {
            // IO failures while building the JGit repository are rethrown as GitKitException2.
            throw GitKitException2.wrap(e);
        }
        // The instance opened here owns the repository and does not treat it as shared, so both
        // close and reopenRepository will close it.
        return new GitSvnRepository(layout, callbacks, options, fileMode, repository, true, false, null);
    }

    @NotNull
    public static GitSvnRepository wrap(@NotNull final Repository repository, @NotNull final File root, @Nullable final SvnSessionCallbacks callbacks, @NotNull final Config2 options, final boolean ownsRepository, final boolean repositoryShared, @Nullable final GitExecutor external) {
        // The layout follows the given repository's bare flag instead of probing. The caller
        // decides ownership and sharing, and those flags control whether close and reopen close
        // the repository.
        final RepositoryDetector layout = repository.isBare() ? RepositoryDetector.detectBare(root) : RepositoryDetector.detect(root);
        return new GitSvnRepository(layout, callbacks, options, !isWindows(), repository, ownsRepository, repositoryShared, external);
    }

    @NotNull
    public static FileRepository createFileRepository(final File gitDir, final FS fs, final boolean isBare) throws IOException {
        final FileRepositoryBuilder builder = new FileRepositoryBuilder();
        builder.setGitDir(gitDir);
        builder.setFS(fs);
        if (isBare) {
            // setBare runs before setup, so the builder produces a bare repository rather than
            // deriving a work tree.
            builder.setBare();
        }
        CommitBuilders.configure(builder);
        return new FileRepository(builder.setup());
    }

    public static boolean isNotWindows() {
        return !isWindows();
    }

    public static boolean isWindows() {
        return GitSvnRepository.isWindows;
    }

    /**
     * SVN URL formats, tried in list order by loadUrlSource. The two defaults are added in the
     * constructor, and addUrlFormat appends more after them.
     */
    private final List<ReferenceStateStore> urlFormats;
    private final Config2 options;
    /**
     * Passed on to forFile so that derived instances get the same choice; isFileModeEnabled
     * reports fileModeFlag, not this field.
     */
    private final boolean fileModeEnabled;
    private final SvnSessionCallbacks authProvider;
    private final SvnConnector refMapper;
    /**
     * Replaced by reopenRepository and by addRemote when it switches to bare, and set to null by
     * close.
     */
    private Repository gitRepository;
    /**
     * When true, close closes the repository and clears this flag; reopenRepository sets it again
     * after it opens a fresh repository.
     */
    private boolean ownsRepository;
    /**
     * When true, the repository object is never replaced and reopenRepository does not close it.
     */
    private boolean repositoryShared;
    /**
     * The value of core.filemode, defaulting to true; it is reread on each full ensureInitialized
     * pass.
     */
    private boolean fileModeFlag;
    /**
     * Lazily loaded caches. ensureInitialized rebuilds all of them when any one of gitConfig,
     * metadata, eolMode or urlProvider is null, and setStateCleared nulls those four.
     */
    private ConfigFile gitConfig;
    private RemoteConfig remoteConfig;
    private GitConfigFile metadata;
    private TextSource eolMode;
    private RefNameCodec urlProvider;
    private RepositoryDetector layout;
    /**
     * These helpers are created on first use by their getters or replaced through the setters;
     * reopenRepository does not reset them.
     */
    private RevisionStore commitHandler;
    private ContentFilter changeListener;
    private CommitLookup objectCache;
    private RefStore refStore;
    /**
     * Whether the SVN pool spools to the layout's spool directory; it is false until
     * setSpoolEnabled is called.
     */
    private boolean spoolEnabled;
    /**
     * The external git runner, probed lazily. externalTried makes the probe run at most once, so
     * after a failed probe this field keeps returning null.
     */
    private GitExecutor externalStorage;
    private boolean externalTried;
    /**
     * Only reported back by isReadOnly.
     */
    private boolean dryRun;

    private GitSvnRepository(@NotNull final RepositoryDetector layout, @Nullable final SvnSessionCallbacks callbacks, @NotNull final Config2 options, final boolean fileModeEnabled, @NotNull final Repository gitRepository, final boolean ownsRepository, final boolean repositoryShared, @Nullable final GitExecutor externalStorage)
    {
        // The formats are registered before ensureInitialized, so they are already in place when
        // the config loaders receive this object.
        this.urlFormats = new ArrayList<ReferenceStateStore>(2);
        this.registerDefaultFormats();
        this.layout = layout;
        this.authProvider = callbacks;
        this.options = options;
        this.fileModeEnabled = fileModeEnabled;
        this.gitRepository = gitRepository;
        this.ownsRepository = ownsRepository;
        this.repositoryShared = repositoryShared;
        this.externalStorage = externalStorage;
        this.ensureInitialized();
        // refMapper must exist before setupSpool, which needs its repository pool.
        this.refMapper = SvnConnector.create(callbacks);
        this.setupSpool(this.refMapper.getPool(), this.layout);
    }

    public void setSpoolEnabled(final boolean enabled) {
        // Reapplies the spool location at once, so the change takes effect on the existing pool.
        this.spoolEnabled = enabled;
        this.setupSpool(this.refMapper.getPool(), this.layout);
    }

    @NotNull
    public RevisionStore getCommitHandler() {
        // The first caller gets an EditSession bound to this repository, and later callers get the
        // same object unless setCommitHandler replaces it.
        if (this.commitHandler == null) {
            this.commitHandler = new EditSession(this);
        }
        return this.commitHandler;
    }

    public void setCommitHandler(@NotNull final RevisionStore commitHandler) {
        this.commitHandler = commitHandler;
    }

    @Nullable
    public ContentFilter getChangeListener() {
        return this.changeListener;
    }

    public void setChangeListener(@Nullable final ContentFilter changeListener) {
        this.changeListener = changeListener;
    }

    public CommitLookup getObjectCache() {
        if (this.objectCache == null) {
            // Created once and then reused; the other helper getters follow the same pattern.
            this.objectCache = new CherryPickResolver(this);
        }
        return this.objectCache;
    }

    public RefStore getRefStore() {
        if (this.refStore == null) {
            this.refStore = new TrackingService(this);
        }
        return this.refStore;
    }

    public void setRefStore(@NotNull final RefStore refStore) {
        this.refStore = refStore;
    }

    public void addUrlFormat(@NotNull final ReferenceStateStore urlFormat) {
        this.urlFormats.add(urlFormat);
    }

    @NotNull
    public SvnConnector getRefMapper() {
        return this.refMapper;
    }

    @NotNull
    public Repository getRepository() {
        Log.checkOpen(this.gitRepository);
        return this.gitRepository;
    }

    @NotNull
    public RemoteConfig getRemoteConfig() {
        // Returns the cached field without calling ensureInitialized, so after close it can hold a
        // value that is no longer current; getGitConfig behaves the same way.
        return this.remoteConfig;
    }

    @NotNull
    public ConfigFile getGitConfig() {
        return this.gitConfig;
    }

    @NotNull
    public RepositoryDetector getLayout() {
        return this.layout;
    }

    public boolean isFileModeEnabled() {
        // Reports core.filemode from the Git config, not the constructor's fileModeEnabled.
        return this.fileModeFlag;
    }

    public boolean isIndexMissing() {
        this.ensureInitialized();
        // True when the index file is absent on disk.
        return !this.gitRepository.getIndexFile().exists();
    }

    @NotNull
    public Collection<Ref2> listRefs() {
        this.ensureInitialized();
        List<Ref> refs;
        try {
            // The empty prefix asks JGit for every ref.
            refs = this.gitRepository.getRefDatabase().getRefsByPrefix("");
        }
        catch (IOException e) {
            throw new GitKitException2(e.getMessage(), e);
        }
        final Collection<Ref2> allRefs = new ArrayList<Ref2>(refs.size());
        final RefNameCodec provider = this.getUrlProviderChecked();
        for (final Ref ref : refs) {
            try {
                // The ref-name codec turns each Git name into a Ref2. Names it rejects with
                // PatternException are logged and dropped instead of failing the whole listing.
                allRefs.add(provider.toRef(BranchName.of(ref.getName())));
            }
            catch (PatternException e2) {
                Log.get().warn("Unsupported reference name '" + ref + "', skip it");
            }
        }
        return allRefs;
    }

    @NotNull
    public Collection<Ref2> listBranchAndTagRefs() {
        final Set<Ref2> listedRefs = new HashSet<Ref2>();
        for (final Ref2 ref : this.listRefs()) {
            final String name = ref.getName();
            // Keeps HEAD and names under refs/heads/, refs/remotes/, refs/remote-tags/ and
            // refs/tags/, so for example refs/notes/x is skipped. The HashSet collapses duplicates
            // and gives no order.
            if (!name.equals("HEAD") && !name.startsWith("refs/heads/") && !name.startsWith("refs/remotes/") && !name.startsWith("refs/remote-tags/") && !name.startsWith("refs/tags/")) {
                continue;
            }
            listedRefs.add(ref);
        }
        return listedRefs;
    }

    @NotNull
    public Collection<Ref2> listWorkingFiles() {
        this.ensureInitialized();
        final Collection<Ref2> files = new LinkedList<Ref2>();
        final File root = this.getLayout().getWorkingDirectory();
        // A depth-first walk with an explicit stack, so deep trees do not grow the call stack.
        final Stack<File> stack = new Stack<File>();
        stack.push(root);
        while (!stack.isEmpty()) {
            final File directory = stack.pop();
            for (final File file : FileUtil.listFiles(directory)) {
                if (file.isDirectory()) {
                    stack.push(file);
                }
                // For each file the layout recognises, the ref is derived from the directory that
                // contains it.
                if (file.isFile() && this.layout.isRefFile(file)) {
                    files.add(this.layout.toRef(this, directory));
                }
            }
        }
        return files;
    }

    @NotNull
    public GitConfigFile getMetadata() {
        this.ensureInitialized();
        return this.metadata;
    }

    @NotNull
    public String getLineSeparator() {
        // CRLF on Windows and LF elsewhere; appendDescriptor uses this between entries.
        return isWindows() ? "\r\n" : "\n";
    }

    @NotNull
    public String getUnixLineSeparator() {
        return "\n";
    }

    @NotNull
    public Config2 getOptions() {
        return this.options;
    }

    @NotNull
    public TextSource getCommitHandlerOrNull() {
        this.ensureInitialized();
        // Returns the path-name TextSource that ensureInitialized built from the pathname encoding
        // setting, loading the caches first if needed.
        return this.eolMode;
    }

    public boolean isCompatibilityMode() {
        // Reads the cached remote configuration without reloading it.
        return this.remoteConfig.isCompatibilityMode();
    }

    public boolean hasSvnRemoteConfigured() {
        return this.getMetadata().getSvnRemote() != null;
    }

    public boolean hasRemotes() {
        return this.getRemoteConfig().getRemotes().size() > 0;
    }

    public boolean isBare() {
        return this.gitRepository.isBare();
    }

    public void copyPath(@NotNull final File source) {
        CommitBuilders.copyRepository(source, this.getLayout().getMetadataDirectory());
    }

    @NotNull
    public InputStream openBlobStream(@NotNull final CommitId blobId) {
        // Passes the external git runner, which may be null, to the blob reader together with the
        // repository.
        return CommitBuilders.openBlobStream(this.gitRepository, blobId, this.getExternalStorage());
    }

    @NotNull
    public byte[] readBlob(@NotNull final CommitId blobId) {
        return CommitBuilders.readBlob(this.gitRepository, blobId);
    }

    @NotNull
    public CommitId writeBlob(@NotNull final byte[] data) {
        // Writes the whole array as one blob.
        return this.writeBlob(data, 0, data.length);
    }

    @NotNull
    public CommitId writeBlob(@NotNull final byte[] bytes, final int offset, final int length) {
        ObjectInserter ignored;
        try {
            // Any failure to create the inserter, checked or not, becomes a GitKitException2 with
            // the same message.
            ignored = this.gitRepository.getObjectDatabase().newInserter();
        }
        catch (Exception e) {
            throw new GitKitException2(e.getMessage(), e);
        }
        final ObjectInserter inserter = ignored;
        ObjectId insertedId;
        try {
            insertedId = inserter.insert(Constants.OBJ_BLOB, bytes, offset, length);
        }
        catch (IOException e2) {
            throw GitKitException2.wrap(e2);
        }
        finally {
            // The inserter is released on success and on failure alike.
            Resources.release(inserter);
        }
        // A null from ofNonZero is treated as a failed write and reported with the repository
        // root.
        final CommitId commitId = CommitId.ofNonZero(insertedId);
        if (commitId == null) {
            throw new GitKitException2("Couldn't write a blob to the repository at " + this.layout.getRoot());
        }
        return commitId;
    }

    @NotNull
    public CommitId writeBlob(@NotNull final InputStream stream, final long length) {
        ObjectInserter ignored;
        try {
            ignored = this.gitRepository.getObjectDatabase().newInserter();
        }
        catch (Exception e) {
            throw new GitKitException2(e.getMessage(), e);
        }
        final ObjectInserter inserter = ignored;
        ObjectId insertedId;
        try {
            // The stream must supply exactly length bytes, because JGit writes the blob header
            // with that size before it reads the content.
            insertedId = inserter.insert(Constants.OBJ_BLOB, length, stream);
        }
        catch (IOException e2) {
            throw GitKitException2.wrap(e2);
        }
        finally {
            Resources.release(inserter);
        }
        final CommitId commitId = CommitId.ofNonZero(insertedId);
        if (commitId == null) {
            throw new GitKitException2("Couldn't write a blob to the repository at " + this.layout.getRoot());
        }
        return commitId;
    }

    public boolean hasBlob(@NotNull final CommitId blobId) {
        return CommitBuilders.drain(this.openBlobStream(blobId), true);
    }

    public void addRemote(@NotNull final RemoteInfo svnRemote, final boolean bare, final boolean compatibilityMode, @Nullable String encoding, @NotNull final GitSvnSettings settings) {
        this.ensureInitialized();
        // Without an explicit encoding, UTF-8 is used when the options ask for it; otherwise the
        // platform path encoding is used.
        if (encoding == null) {
            encoding = (this.options.isUtf8Encoding() ? "UTF-8" : GitSvnRepository.systemEncoding);
        }
        // All remotes of a repository share one compatibility mode. The first remote sets it, and
        // any later remote must match or the call fails before anything is written.
        if (this.remoteConfig.getRemotes().size() > 0) {
            if (this.remoteConfig.isCompatibilityMode() != compatibilityMode) {
                throw new GitKitException2("The repository at " + this.layout.getGitDir() + " already is in " + (this.remoteConfig.isCompatibilityMode() ? "compatibility" : "incompatibility") + " mode");
            }
        }
        else {
            this.remoteConfig.setCompatibilityMode(compatibilityMode);
        }
        try {
            // The creation steps run only when no object database exists yet; an existing
            // repository keeps its layout and its pack settings.
            final boolean hasDatabase = this.hasObjectDatabase();
            if (!hasDatabase) {
                if (bare) {
                    // Switching to bare re-detects the layout at the same root. Unless the
                    // repository is shared, it also replaces the JGit repository with a bare one,
                    // and reopenRepository then reloads the caches for the new layout.
                    final File root = this.layout.getRoot();
                    this.layout = RepositoryDetector.detectBare(root);
                    if (!this.repositoryShared) {
                        this.gitRepository.close();
                        this.gitRepository = createFileRepository(root, this.options.getFS(), true);
                    }
                    this.reopenRepository();
                }
                this.gitRepository.create(bare);
                // The layout's working directory is created here, so setupSpool, which skips a
                // missing directory, can now set the spool location.
                FileUtil.mkdirs(this.getLayout().getWorkingDirectory());
                this.setupSpool(this.refMapper.getPool(), this.layout);
            }
            final StoredConfig config = this.gitRepository.getConfig();
            // autocrlf is on only on Windows when the settings do not keep line endings; eol is
            // crlf on Windows and lf elsewhere.
            config.setBoolean("core", null, "autocrlf", isAutocrlfEnabled(settings));
            config.setString("core", null, "eol", isWindows() ? "crlf" : "lf");
            if (isWindows()) {
                config.setString("core", null, "ignorecase", "true");
            }
            config.setBoolean("core", null, "filemode", this.options.isFileModeSupported(this.layout.getRoot()));
            config.setBoolean("core", null, "symlinks", this.options.isSymlinksSupported(this.layout.getRoot()));
            config.setString("svn", null, "pathnameencoding", encoding);
            // Automatic gc is switched off: gc.auto=0 disables it, and autodetach=false keeps any
            // gc run in the foreground.
            config.setBoolean("gc", null, "autodetach", false);
            config.setLong("gc", null, "auto", 0L);
            if (!hasDatabase) {
                // Pack limits are written only for a new database, so values in an existing
                // repository are left alone.
                config.setString("pack", null, "windowmemory", "10m");
                config.setString("pack", null, "packsizelimit", "20m");
            }
            if (bare) {
                config.setBoolean("core", null, "bare", true);
            }
            config.save();
        }
        catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
        // The duplicate-name check runs after the Git config is saved, so a rejected remote leaves
        // those core settings on disk.
        if (this.remoteConfig.findRemote(svnRemote.getLocation()) != null) {
            throw new GitKitException2("Failed to add svn-remote \"" + svnRemote.getLocation() + "\" : remote with such name already exists");
        }
        // The remote is added, then the remote config is saved, the creation version is stamped
        // and the layout is saved, in that order.
        this.remoteConfig.addRemote(svnRemote);
        this.remoteConfig.save(this, this.gitConfig, this.metadata);
        this.metadata.setProgramCreationVersion(GitSvnRepository.programCreationVersion);
        this.layout.save();
    }

    public static boolean isAutocrlfEnabled(@NotNull final GitSvnSettings settings) {
        // For example, this is true on Windows when keep-line-endings is off; on any other
        // platform it is false.
        return isWindows() && !settings.isKeepLineEndings();
    }

    @NotNull
    public GitSvnRepository forFile(@NotNull final File root) {
        // The new instance shares the callbacks, options and file-mode choice, copies the spool
        // setting, and owns its own JGit repository.
        final GitSvnRepository result = open(root, this.authProvider, this.options, this.fileModeEnabled);
        result.setSpoolEnabled(this.spoolEnabled);
        return result;
    }

    @NotNull
    public FetchState createFetchState(@NotNull final RemoteInfo remote) {
        // Builds a new FetchState on each call; nothing is cached.
        return new FetchState(remote, this, this.refMapper);
    }

    @Nullable
    public PathEntry findEntry(@NotNull final RepositoryLocation location, @NotNull final RemoteInfo remote) {
        final BranchBinding binding = this.findBinding(location, remote);
        if (binding == null) {
            return null;
        }
        return new PathEntry(remote, binding);
    }

    @Nullable
    public PathEntry findEntry(@NotNull final RepositoryLocation location) {
        this.ensureInitialized();
        // Remotes are tried in the order the remote config lists them, and the first one that
        // yields a binding wins.
        for (final RemoteInfo remote : this.remoteConfig.getRemotes()) {
            final BranchBinding binding = this.findBinding(location, remote);
            if (binding == null) {
                continue;
            }
            return new PathEntry(remote, binding);
        }
        return null;
    }

    @Nullable
    public PathEntry findEntry(@NotNull final OperationOptions mirror) {
        // The result is null when findLatest finds no remote, or when getAuthor gives no binding
        // for the remote it found.
        final RemoteInfo remote = mirror.findLatest(this.getRemoteConfig().getRemotes());
        if (remote == null) {
            return null;
        }
        final BranchBinding binding = mirror.getAuthor(remote);
        if (binding == null) {
            return null;
        }
        return new PathEntry(remote, binding);
    }

    @NotNull
    public GitRef resolveRef(@NotNull final Ref2 ref) {
        final GitRef resolved = this.resolveRefOrNull(ref);
        if (resolved == null) {
            // throwUnresolved always throws; the throw that follows only tells the compiler that
            // this branch cannot fall through.
            this.throwUnresolved(ref);
            throw new UnsupportedOperationException();
        }
        return resolved;
    }

    @Nullable
    public GitRef resolveRefOrNull(@NotNull final Ref2 ref) {
        final RefNameCodec urlProvider = this.getUrlProviderChecked();
        // The codec maps the Ref2 to a Git branch name before the lookup.
        return this.resolveBranch(urlProvider.toBranch(ref));
    }

    @Nullable
    public GitRef resolveBranch(@NotNull final BranchName branch) {
        this.ensureInitialized();
        Ref resolved;
        try {
            // JGit's findRef tries the name as given and with the usual search prefixes. Here an
            // IO error counts as not found, unlike findBranchCommitIdOrNull, which rethrows it.
            resolved = this.gitRepository.findRef(branch.getName());
        }
        catch (IOException e) {
            return null;
        }
        if (resolved == null) {
            return null;
        }
        // getTarget returns the ref itself for a plain ref and the ref it points to for a symbolic
        // one. A symbolic ref therefore yields a GitRef naming its target, a plain ref yields its
        // object id, and a plain ref without an id throws.
        final Ref ref = resolved.getTarget();
        if (resolved.isSymbolic()) {
            return new GitRef(BranchName.of(ref.getName()));
        }
        if (ref.getObjectId() != null) {
            return new GitRef(CommitId.of(ref.getObjectId()));
        }
        throw new UnsupportedOperationException();
    }

    @NotNull
    public CommitId requireCommitId(@NotNull final Ref2 ref) {
        final CommitId result = this.findCommitId(ref);
        if (result == null) {
            // Same pattern as resolveRef: throwUnresolved never returns.
            this.throwUnresolved(ref);
            throw new UnsupportedOperationException();
        }
        return result;
    }

    @Nullable
    public CommitId findCommitId(@NotNull final Ref2 ref) {
        this.ensureInitialized();
        final RefNameCodec urlProvider = this.getUrlProviderChecked();
        // Peels annotated tags, unlike findCommitIdOrNull, which returns the id stored in the ref.
        return this.findCommitId(urlProvider.toBranch(ref), true);
    }

    @Nullable
    public CommitId findBranchCommitId(@NotNull final BranchName branch) {
        return this.findBranchCommitIdOrNull(branch);
    }

    @Nullable
    public CommitId findCommitId(@NotNull final Ref2 ref, final boolean peelTags) {
        final RefNameCodec urlProvider = this.getUrlProviderChecked();
        return this.findCommitId(urlProvider.toBranch(ref), peelTags);
    }

    @Nullable
    public CommitId findCommitId(@NotNull final BranchName branch, final boolean peelTags) {
        final CommitId commitId = this.findBranchCommitIdOrNull(branch);
        // Each parseTag step replaces id with the tagged object's id, until parsing as a tag fails
        // with IncorrectObjectTypeException and ends the loop. For example, tag T1 pointing to tag
        // T2 pointing to commit C gives T2, then C, then the exception, so C is returned.
        if (commitId != null && peelTags) {
            ObjectId id = commitId.getObjectId();
            final RevWalk walk = new RevWalk(this.gitRepository);
            CommitId peeled;
            try {
                // Follows annotated tags until the referenced object is no longer a tag.
                while (true) {
                    id = walk.parseTag(id).getObject().getId();
                }
            }
            catch (IncorrectObjectTypeException e2) {
                // The id reached when parsing as a tag fails is the result; for a ref that points
                // straight at a commit, that is the ref's own id.
                peeled = CommitId.ofNonZero(id);
            }
            catch (IOException e) {
                throw GitKitException2.wrap(e);
            }
            finally {
                // The walk is disposed on every path, including the exception that ends the
                // peeling loop.
                walk.dispose();
            }
            return peeled;
        }
        return commitId;
    }

    @Nullable
    public CommitId findCommitIdOrNull(@NotNull final Ref2 ref) {
        this.ensureInitialized();
        final RefNameCodec urlProvider = this.getUrlProviderChecked();
        return this.findBranchCommitIdOrNull(urlProvider.toBranch(ref));
    }

    @Nullable
    public CommitId findBranchCommitIdOrNull(@NotNull final BranchName refName) {
        this.ensureInitialized();
        Ref ref;
        try {
            // IO errors propagate as GitKitException2, while a missing ref or a ref without an
            // object id gives null.
            ref = this.gitRepository.findRef(refName.getName());
        }
        catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
        if (ref == null) {
            return null;
        }
        final ObjectId objectId = ref.getObjectId();
        if (objectId == null) {
            return null;
        }
        return CommitId.ofNonZero(objectId);
    }

    public void reopenRepository() {
        // The order matters. First the caches are dropped and, unless the repository is shared,
        // the old repository is closed. Then a fresh repository is opened from the layout and
        // marked as owned, and ensureInitialized reloads everything. A shared repository object is
        // kept, and only its caches are reloaded.
        this.setStateCleared(true);
        if (!this.repositoryShared) {
            try {
                this.gitRepository = this.openFileRepository();
            }
            catch (IOException e) {
                throw GitKitException2.wrap(e);
            }
            this.ownsRepository = true;
        }
        this.ensureInitialized();
    }

    @NotNull
    public FileRepository openFileRepository() throws IOException {
        // Reads isBare from the current repository object; during reopenRepository that object has
        // already been closed but not yet replaced.
        return createFileRepository(this.getLayout().getGitDir(), this.options.getFS(), this.isBare());
    }

    @NotNull
    public CommitHistory openHistory(@NotNull final CommitId commitId) {
        this.ensureInitialized();
        return new CommitHistory(this, commitId);
    }

    @NotNull
    public CommitHistory openHistory(@NotNull final Ref2 ref) {
        this.ensureInitialized();
        return this.openHistory(this.requireCommitId(ref));
    }

    @NotNull
    public Collection<Ref2> listTrackedRefs() {
        this.ensureInitialized();
        // Filters listRefs down to the refs the ref store can resolve; the result is a set with no
        // order.
        final Collection<Ref2> result = new HashSet<Ref2>();
        for (final Ref2 ref : this.listRefs()) {
            if (this.isTracked(ref)) {
                result.add(ref);
            }
        }
        return result;
    }

    public boolean isTracked(@NotNull final Ref2 ref) {
        this.ensureInitialized();
        // A ref counts as tracked when the ref store resolves it to anything non-null.
        return this.getRefStore().resolve(ref) != null;
    }

    public void trackRef(@NotNull final Ref2 ref) {
        this.ensureInitialized();
        this.getRefStore().ensureRef(ref);
    }

    public void untrackRef(@NotNull final Ref2 ref) throws GitKitException2 {
        this.ensureInitialized();
        this.getRefStore().markRef(ref);
    }

    @Nullable
    public Ref2 findRef(@NotNull final Ref2 ref) {
        this.ensureInitialized();
        return this.getRefStore().resolve(ref);
    }

    @Nullable
    public Location getRefLocation(@NotNull final Ref2 ref) {
        this.ensureInitialized();
        return this.getRefStore().readRef(ref);
    }

    public void removeRef(@NotNull final Ref2 ref) throws GitKitException2 {
        this.ensureInitialized();
        this.getRefStore().removeRef(ref);
    }

    public void setTracking(@NotNull final Ref2 ref, @NotNull final Location location, @NotNull final Ref2 target) throws GitKitException2 {
        this.ensureInitialized();
        this.getRefStore().moveRef(ref, location, target);
    }

    public void setTracking(@NotNull final Ref2 ref, @NotNull final Location location, @NotNull final BranchBinding target) throws GitKitException2 {
        this.ensureInitialized();
        this.getRefStore().storeRef(ref, location, target);
    }

    public void close() {
        // A second call returns at once, because the first one sets gitRepository to null.
        if (this.gitRepository == null) {
            return;
        }
        // Closes the JGit repository only if this instance owns it, clears the caches, and then
        // releases the SVN connector.
        this.setStateCleared(false);
        this.refMapper.dispose();
        this.gitRepository = null;
    }

    public void reloadCaches() {
        this.reopenRepository();
    }

    @NotNull
    public CommitId getTreeId(@NotNull final CommitId commitId) {
        RevTree tree;
        final RevWalk walk = new RevWalk(this.gitRepository);
        try {
            // The commit is parsed in a walk that is disposed on every path; the RevTree reference
            // taken from it is used afterwards.
            final RevCommit commit = CommitBuilders.parseCommit(walk, commitId.getObjectId());
            tree = commit.getTree();
        }
        catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
        finally {
            walk.dispose();
        }
        // A zero tree id is reported as a failure to parse the commit.
        final CommitId treeId = CommitId.ofNonZero(tree.toObjectId());
        if (treeId == null) {
            throw new GitKitException2("An error occurred while parsing commit " + commitId);
        }
        return treeId;
    }

    public boolean isGitRepositoryPresent() {
        return this.getLayout().isValid();
    }

    @NotNull
    public RevCommit getCommit(@NotNull final CommitId commitId) {
        this.ensureInitialized();
        final RevWalk walk = new RevWalk(this.gitRepository);
        try {
            return CommitBuilders.parseCommit(walk, commitId.getObjectId());
        }
        catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
        finally {
            walk.dispose();
        }
    }

    @NotNull
    public RevTag getTag(@NotNull final CommitId commitId) {
        this.ensureInitialized();
        final RevWalk walk = new RevWalk(this.gitRepository);
        try {
            return walk.parseTag(CommitId.toObjectId(commitId));
        }
        catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
        finally {
            walk.dispose();
        }
    }

    @NotNull
    public CommitId writeCommit(@NotNull final CommitBuilder commit) {
        ObjectInserter ignored;
        try {
            // Unlike writeBlob, the inserter comes from the repository itself, and the id is
            // wrapped with CommitId.of rather than ofNonZero.
            ignored = this.gitRepository.newObjectInserter();
        }
        catch (Exception e) {
            throw new GitKitException2(e.getMessage(), e);
        }
        final ObjectInserter inserter = ignored;
        ObjectId newCommit;
        try {
            newCommit = inserter.insert(commit);
        }
        catch (IOException e2) {
            throw GitKitException2.wrap(e2);
        }
        finally {
            Resources.release(inserter);
        }
        return CommitId.of(newCommit);
    }

    @NotNull
    public CommitId writeTag(@NotNull final TagBuilder tag) {
        // Same steps as writeCommit, for a tag object.
        ObjectInserter ignored;
        try {
            ignored = this.gitRepository.newObjectInserter();
        }
        catch (Exception e) {
            throw new GitKitException2(e.getMessage(), e);
        }
        final ObjectInserter inserter = ignored;
        ObjectId newCommit;
        try {
            newCommit = inserter.insert(tag);
        }
        catch (IOException e2) {
            throw GitKitException2.wrap(e2);
        }
        finally {
            Resources.release(inserter);
        }
        return CommitId.of(newCommit);
    }

    public void appendDescriptor(@NotNull final Ref2 ref, @NotNull final CommitDescriptor descriptor) {
        // The ref file is created when it is missing and then opened in append mode. Each call
        // adds the descriptor text followed by one platform line separator, so earlier entries
        // stay in place.
        final File refFile = this.layout.refFile(this, ref);
        try {
            if (refFile != null && !refFile.exists()) {
                refFile.createNewFile();
            }
        }
        catch (IOException e2) {
            throw GitKitException2.wrap(e2);
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(refFile, true);
            writer.write(descriptor.toString());
            writer.write(this.getLineSeparator());
        }
        catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
        finally {
            FileUtil.closeQuietly(writer);
        }
    }

    public void pruneEmptyDirectories() {
        // A depth-first pass over the working directory. Non-empty directories push their
        // subdirectories, and an empty one starts an upward delete that stops at the top level, at
        // a non-empty directory, or at a path outside the top level. For example, if top/a/b is
        // empty and a holds only b, then b is deleted, then a, and the loop stops at top, which is
        // never deleted.
        final File topLevel = this.getLayout().getWorkingDirectory();
        final Stack<File> stack = new Stack<File>();
        stack.push(topLevel);
        while (!stack.isEmpty()) {
            final File directory = stack.pop();
            // Directories pushed earlier may already be gone after an upward delete, hence the
            // exists check.
            if (directory.exists()) {
                final File[] children = FileUtil.listFiles(directory);
                if (children.length > 0) {
                    for (final File child : children) {
                        if (child.isDirectory()) {
                            stack.push(child);
                        }
                    }
                }
                else {
                    File current = directory;
                    File parent = current.getParentFile();
                    while (!current.equals(topLevel) && FileUtil.listFiles(current).length == 0) {
                        final File nextDirectory = parent;
                        parent = parent.getParentFile();
                        // The ancestor check keeps deletion inside the working directory even if
                        // the upward climb goes past it.
                        if (!SVNPathUtil.isAncestor(topLevel.getAbsolutePath(), current.getAbsolutePath())) {
                            break;
                        }
                        FileUtil.deleteFile(current);
                        current = nextDirectory;
                    }
                }
            }
        }
    }

    @NotNull
    public OptionalValue aggregateRevisions(@NotNull final Collection<CommitId> commitIds) {
        // Folds MergeInfo.merge over each commit's single-revision info, starting from null.
        // Commits without metadata or a binding contribute null, and an empty collection yields
        // OptionalValue.of(null).
        MergeInfo result = null;
        for (final CommitId commitId : commitIds) {
            result = MergeInfo.merge(result, this.revisionsFor(commitId));
        }
        return OptionalValue.of(result);
    }

    public boolean isSnapshot(@NotNull final Location location) {
        return this.getMetadata().isSnapshot(location);
    }

    @NotNull
    public GitSvnSettings getSettings() {
        return this.getMetadata().getSettings();
    }

    @Nullable
    public String getProgramCreationVersion() {
        return this.getMetadata().getProgramCreationVersion();
    }

    public int getFormatVersion() {
        return this.getMetadata().getFormatVersion();
    }

    public int getSecondaryFormatVersion() {
        return this.getMetadata().getSecondaryFormatVersion();
    }

    @Nullable
    public GitExecutor getExternalStorage() {
        // The probe runs once per instance. externalTried is set first, so if the command is
        // unusable, null is kept and the probe is never retried.
        if (this.externalStorage == null && !this.externalTried) {
            this.externalTried = true;
            String gitPath = this.getMetadata().getGitPath();
            if (gitPath == null) {
                gitPath = GitSvnRepository.defaultBackend;
            }
            if (CommitBuilders.isUsableCommand(gitPath)) {
                // The runner is bound to the layout's Git directory.
                this.externalStorage = new GitCommandRunner(gitPath, this.getLayout().getGitDir());
            }
        }
        return this.externalStorage;
    }

    @NotNull
    public RefNameCodec getUrlProviderChecked() {
        this.ensureInitialized();
        // ensureInitialized sets urlProvider, and the assert checks that only when assertions are
        // enabled.
        assert this.urlProvider != null;
        return this.urlProvider;
    }

    @NotNull
    Scope loadUrlSource(@NotNull final GitConfigStore urlContext, @NotNull final String baseUrl, @Nullable final String svnPattern) {
        Log.get().debug("The repository supports " + this.urlFormats.size() + " SVN URL formats");
        for (final ReferenceStateStore urlFormat : this.urlFormats) {
            final String urlFormatName = urlFormat.getClass().getName();
            // 46 is the char code of '.', so this keeps the simple class name. For example,
            // a.b.UrlMappingSerializer gives UrlMappingSerializer, and a name without dots gives
            // lastIndexOf -1 plus 1, so it is kept whole.
            final String urlFormatShortName = urlFormatName.substring(urlFormatName.lastIndexOf(46) + 1);
            Log.get().debug("Trying " + urlFormatShortName + " SVN URL format");
            // The first format that returns a non-null Scope wins; if every format returns null,
            // the call fails.
            final Scope source = urlFormat.readState(this, urlContext, baseUrl, svnPattern);
            if (source != null) {
                Log.get().debug("SVN URL loaded using " + urlFormatShortName + " format");
                return source;
            }
            Log.get().debug(urlFormatShortName + " format loading failed");
        }
        throw new GitKitException2("SVN URL is not specified");
    }

    void saveUrlSource(@NotNull final GitConfigStore urlContext, @NotNull final String baseUrl, @Nullable final String svnPattern, @NotNull final Scope urlSource) {
        // Saving uses the first format whose isChanged accepts the scope; if none matches, that is
        // an error.
        final ReferenceStateStore urlFormat = this.findUrlFormat(urlSource);
        if (urlFormat == null) {
            throw new GitKitException2("Cannot find corresponding format for saving SVN URL provider " + urlSource);
        }
        urlFormat.writeState(this, urlContext, baseUrl, svnPattern, urlSource);
    }

    @Nullable
    private ReferenceStateStore findUrlFormat(@NotNull final Scope svnUrl) {
        for (final ReferenceStateStore urlFormat : this.urlFormats) {
            if (urlFormat.isChanged(svnUrl)) {
                return urlFormat;
            }
        }
        return null;
    }

    private void registerDefaultFormats() {
        // The order sets priority: UrlMappingSerializer comes before RepositoryLocationStorage,
        // both when loading and when choosing a format to save with.
        this.urlFormats.add(new UrlMappingSerializer());
        this.urlFormats.add(new RepositoryLocationStorage());
    }

    private void setupSpool(@NotNull final ISVNRepositoryPool pool, @NotNull final RepositoryDetector layout) {
        // Only DefaultSVNRepositoryPool gets a spool location here; pools of any other type are
        // left untouched.
        if (pool instanceof DefaultSVNRepositoryPool) {
            final DefaultSVNRepositoryPool spool = (DefaultSVNRepositoryPool)pool;
            if (this.spoolEnabled) {
                // With spooling enabled but no working directory yet, the spool location is left
                // as it was; addRemote calls this again after it creates the directory.
                if (this.getLayout().getWorkingDirectory().exists()) {
                    final File spoolDirectory = layout.getSpoolDirectory();
                    FileUtil.mkdirs(spoolDirectory);
                    spool.setSpoolLocation(spoolDirectory);
                }
            }
            else {
                // Disabling spooling clears the location.
                spool.setSpoolLocation(null);
            }
        }
    }

    private boolean hasObjectDatabase() {
        return this.gitRepository.getObjectDatabase().exists();
    }

    private void removeReachable(@NotNull final List<RevCommit> ancestors, @NotNull final CommitId id) {
        final RevWalk walk = new RevWalk(this.getRepository());
        try {
            // Removes from ancestors every commit reachable from id, including id itself, and
            // stops early once the list is empty. RevFilter.ALL lets every commit through the
            // walk.
            walk.reset();
            walk.markStart(walk.lookupCommit(id.getObjectId()));
            walk.setRevFilter(RevFilter.ALL);
            for (final RevCommit next : walk) {
                ancestors.remove(next);
                if (ancestors.size() == 0) {
                    return;
                }
            }
        }
        catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
        finally {
            walk.dispose();
        }
    }

    @NotNull
    private CommitChain compareCommits(@NotNull final CommitId commit1, @NotNull final CommitId commit2) {
        // commit1 seeds the walker, and findUnfetchedCommits then runs against commit2.
        final CommitWalker2 comparator = new CommitWalker2(this, this.getCommit(commit1));
        return comparator.findUnfetchedCommits(this.getCommit(commit2));
    }

    @Nullable
    private MergeInfo revisionsFor(@NotNull final CommitId commitId) {
        // Builds merge info for one SVN revision. The commit's metadata gives the revision,
        // findEntry gives the remote and binding, and the range covers only that revision on the
        // binding's SVN pattern. For example, metadata for revision 42 yields the range 42 to 42.
        // The result is null when the commit has no metadata or no matching remote.
        final Metadata metadata = this.getCommitHandler().find(commitId);
        if (metadata == null) {
            return null;
        }
        final PathEntry binding = this.findEntry(metadata);
        if (binding == null) {
            return null;
        }
        final FetchState baseState = this.createFetchState(binding.getRemote());
        final BranchBinding branch = binding.getBinding();
        // The builder is rooted at the remote's relative root path, taken from a fresh fetch
        // state.
        final MergeInfoBuilder revisions = new MergeInfoBuilder(baseState.getRelativeRootPath());
        revisions.addRange(branch.getSvnPattern(), metadata.getRevision(), metadata.getRevision());
        return revisions.build();
    }

    @Nullable
    private BranchBinding findBinding(@NotNull final RepositoryLocation location, @NotNull final RemoteInfo remote) {
        final RepositoryLocation remoteLocation = remote.getUrl();
        BranchBinding binding;
        // A location in a different repository never binds.
        if (!RepositoryLocation.isSameRepository(remoteLocation, location)) {
            binding = null;
        }
        else {
            String remotePath = remoteLocation.getPath();
            String path = location.getPath();
            // Leading slashes are stripped from both paths so the ancestor test compares like
            // forms. For example, /repo and /repo/trunk become repo and repo/trunk, and repo is an
            // ancestor of repo/trunk.
            if (remotePath.startsWith("/")) {
                remotePath = PathUtils.stripLeadingSlash(remotePath);
            }
            if (path.startsWith("/")) {
                path = PathUtils.stripLeadingSlash(path);
            }
            // A location outside the remote's path has no binding.
            if (!SVNPathUtil.isAncestor(remotePath, path)) {
                return null;
            }
            final String relativePath = PathUtils.relativize(remotePath, path);
            binding = remote.getBranchInfo().findRefSpecForRef(relativePath);
        }
        return binding;
    }

    private void throwUnresolved(@NotNull final Ref2 ref) {
        // Always throws, so callers follow it with a throw that the compiler can see.
        throw new GitKitException2("Cannot resolve " + ref + " for repository at " + this.layout.getRoot());
    }

    private void ensureInitialized() {
        // All four caches must be present to skip loading; if any one is missing, all of them are
        // rebuilt.
        if (this.gitConfig != null && this.metadata != null && this.eolMode != null && this.urlProvider != null) {
            return;
        }
        try {
            // A config that makes the wrapper throw IllegalArgumentException is reported as
            // GitKitException2.
            this.gitConfig = new ConfigFile(this.gitRepository.getConfig());
        }
        catch (IllegalArgumentException e) {
            throw new GitKitException2(e.getMessage(), e);
        }
        this.fileModeFlag = this.options.getBooleanValue(this, "core", "filemode", true);
        // The path encoding comes from the Git config, so gitConfig is loaded first. The metadata
        // must load before the codec, which takes its whitespace replacement from it, and the
        // remote config comes last because it reads both.
        this.eolMode = this.createEolMode(this.gitConfig.getPathnameEncoding());
        final File metadataRoot = this.layout.getConfigFile();
        (this.metadata = new GitConfigFile(metadataRoot, this)).load();
        this.urlProvider = this.createUrlProvider(this.metadata.getRefWhitespaceReplacement());
        (this.remoteConfig = new RemoteConfig()).load(this, this.gitConfig, this.metadata);
    }

    @NotNull
    private TextSource createEolMode(@Nullable final String value) {
        // "none" in any letter case turns conversion off; any other value, including null, is
        // passed to CharsetPathEncoder.
        if ("none".equalsIgnoreCase(value)) {
            return TextSource.PLAIN_ENCODING;
        }
        return new CharsetPathEncoder(value);
    }

    @NotNull
    private RefNameCodec createUrlProvider(@Nullable final String whitespaceReplacement) throws GitKitException2 {
        // No configured replacement means the default space escaping; otherwise fromEscape builds
        // a codec from the value and may throw GitKitException2.
        if (whitespaceReplacement == null) {
            return RefNameEscaper.SPACE_ESCAPE;
        }
        return RefNameEscaper.fromEscape(whitespaceReplacement);
    }

    private void setStateCleared(final boolean close) {
        // close=true is the reopen path, where the repository is closed unless it is shared.
        // close=false is the close path, where it is closed only if owned and ownership is then
        // dropped. Either way the four caches are nulled, so the next ensureInitialized reloads
        // them.
        if (close) {
            if (!this.repositoryShared) {
                this.gitRepository.close();
            }
        }
        else if (this.ownsRepository) {
            this.gitRepository.close();
            this.ownsRepository = false;
        }
        if (this.gitConfig != null || this.metadata != null || this.eolMode != null || this.urlProvider != null) {
            this.gitConfig = null;
            this.metadata = null;
            this.eolMode = null;
            this.urlProvider = null;
        }
        if (this.gitConfig != null || this.metadata != null || this.eolMode != null || this.urlProvider != null) {
            this.gitConfig = null;
            this.metadata = null;
            this.eolMode = null;
            this.urlProvider = null;
        }
    }

    // Other names the callers use for the members above.

    @NotNull
    public static GitSvnRepository createTemporary(@NotNull final File root, @Nullable final SvnSessionCallbacks callbacks, @NotNull final Config2 options) {
        // Same as open with the default file mode.
        return open(root, callbacks, options);
    }

    @NotNull
    public GitSvnRepository openSubmodule(@NotNull final File root) {
        // Same as forFile, so the spool setting is copied to the new instance.
        return forFile(root);
    }

    @NotNull
    public GitSvnRepository openSubmoduleRepository(@NotNull final File root) {
        return forFile(root);
    }

    /**
     * A repository opened for a dry run is read-only: the fetch writes no path tracking.
     */
    public void setDryRun(final boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isReadOnly() {
        // Reports the dry-run flag; nothing else in this class reads it.
        return this.dryRun;
    }

    @NotNull
    public RevisionStore getHistory() {
        // Every RevisionStore getter in this group returns the same commit handler, created on
        // first use.
        return this.getCommitHandler();
    }

    @NotNull
    public CommitLookup getMergeInfoStore() {
        return this.getObjectCache();
    }

    @NotNull
    public RevisionStore getMetadataStore() {
        return this.getCommitHandler();
    }

    @NotNull
    public RevisionStore getRevisionStore() {
        return this.getCommitHandler();
    }

    @NotNull
    public RevisionStore getStorage() {
        return this.getCommitHandler();
    }

    @NotNull
    public RefNameCodec getUrlResolver() {
        return this.getUrlProviderChecked();
    }

    @NotNull
    public GitConfigFile getConfigFile() {
        return this.getMetadata();
    }

    @NotNull
    public GitSvnSettings getAutocrlfMode() {
        // Returns the whole settings object from the metadata.
        return this.getSettings();
    }

    @NotNull
    public TextSource getCommitHandlerOrNullCharset() {
        return this.getCommitHandlerOrNull();
    }

    public boolean getCompatibilityMode() {
        return this.isCompatibilityMode();
    }

    public DetachedState getDetachedState() {
        return this.getMetadata().getDetachedState();
    }

    public boolean isIndexDisabled() {
        return this.isIndexMissing();
    }

    @NotNull
    public Collection<Ref2> getListBranchAndTagRefs() {
        return this.listBranchAndTagRefs();
    }

    public boolean isTrackingBranch(@NotNull final Ref2 ref) {
        return this.isTracked(ref);
    }

    public void setBranchTracking(@NotNull final Ref2 ref, @NotNull final Location location, @NotNull final BranchBinding target) throws GitKitException2 {
        this.setTracking(ref, location, target);
    }

    @Nullable
    public Ref2 bindingFor(@NotNull final Ref2 ref) {
        return this.findRef(ref);
    }

    public boolean hasLocation(@NotNull final Location location) {
        // True when the remote config holds a remote at the given location; it reads the cached
        // config without calling ensureInitialized.
        return this.getRemoteConfig().findRemote(location) != null;
    }

    @NotNull
    public FetchState getFetchState(@NotNull final RemoteInfo remote) {
        return this.createFetchState(remote);
    }

    @NotNull
    public FetchState loadFetchState(@NotNull final RemoteInfo remote) {
        return this.createFetchState(remote);
    }

    @NotNull
    public FetchState getRemote(@NotNull final RemoteInfo remote) {
        return this.createFetchState(remote);
    }

    @Nullable
    public PathEntry findPathEntry(@NotNull final Metadata metadata) {
        return this.findEntry(metadata);
    }

    @Nullable
    public PathEntry getPathEntry(@NotNull final Metadata metadata) {
        return this.findEntry(metadata);
    }

    @Nullable
    public PathEntry lookupEntry(@NotNull final Metadata metadata) {
        return this.findEntry(metadata);
    }

    @Nullable
    public PathEntry findPathEntry(@NotNull final RepositoryLocation location) {
        return this.findEntry(location);
    }

    @Nullable
    public PathEntry resolvePathEntry(@NotNull final RepositoryLocation location, @NotNull final RemoteInfo remote) {
        return this.findEntry(location, remote);
    }

    @NotNull
    Scope loadScope(@NotNull final GitConfigStore store, @NotNull final String section, @Nullable final String subsection) {
        // The section and subsection are passed as the base URL and SVN pattern arguments.
        return this.loadUrlSource(store, section, subsection);
    }

    void storeScope(@NotNull final GitConfigStore store, @NotNull final String section, @Nullable final String subsection, @NotNull final Scope scope) {
        this.saveUrlSource(store, section, subsection, scope);
    }

    @NotNull
    public GitRef getRef(@NotNull final Ref2 ref) {
        return this.resolveRef(ref);
    }

    @NotNull
    public GitRef readRef(@NotNull final Ref2 ref) {
        return this.resolveRef(ref);
    }

    @NotNull
    public GitRef getGitRef(@NotNull final Ref2 ref) {
        return this.resolveRef(ref);
    }

    @NotNull
    public CommitId getCommitId(@NotNull final Ref2 ref) {
        return this.requireCommitId(ref);
    }

    @NotNull
    public CommitId refTarget(@NotNull final Ref2 ref) {
        return this.requireCommitId(ref);
    }

    @NotNull
    public CommitId resolve(@NotNull final Ref2 ref) {
        return this.requireCommitId(ref);
    }

    @NotNull
    public CommitId resolveCommit(@NotNull final Ref2 ref) {
        return this.requireCommitId(ref);
    }

    /**
     * The commit an id names, with tags peeled.
     */
    @NotNull
    public CommitId resolveCommit(@NotNull final CommitId commitId) {
        // The id is parsed as a commit and the parsed commit's own id is returned.
        return CommitId.of(this.getCommit(commitId));
    }

    @Nullable
    public CommitId resolveCommitId(@NotNull final Ref2 ref) {
        return this.findCommitId(ref);
    }

    @Nullable
    public CommitId resolveCommitId(@NotNull final String refName) {
        // The string is taken as a branch name, and tags are peeled.
        return this.findCommitId(BranchName.of(refName), true);
    }

    @Nullable
    public CommitId resolvePath(@NotNull final BranchName branch, final boolean peelTags) {
        return this.findCommitId(branch, peelTags);
    }

    @Nullable
    public CommitId getRefCommit(@NotNull final Ref2 ref) {
        return this.findCommitId(ref);
    }

    @Nullable
    public CommitId findCommitForRef(@NotNull final Ref2 ref) {
        return this.findCommitId(ref);
    }

    @Nullable
    public CommitId findCommit(@NotNull final Ref2 ref) {
        return this.findCommitId(ref);
    }

    @Nullable
    public RevCommit findCommit(@Nullable final CommitId commitId) {
        // A null id gives null without a lookup.
        return commitId == null ? null : this.getCommit(commitId);
    }

    @NotNull
    public RevCommit parseCommit(@NotNull final CommitId commitId) {
        return this.getCommit(commitId);
    }

    @NotNull
    public RevCommit toRevCommit(@NotNull final CommitId commitId) {
        return this.getCommit(commitId);
    }

    @NotNull
    public CommitId resolveTreeId(@NotNull final CommitId commitId) {
        return this.getTreeId(commitId);
    }

    @NotNull
    public CommitHistory createCommitHistory(@NotNull final CommitId commitId) {
        return this.openHistory(commitId);
    }

    @NotNull
    public CommitHistory getHistory(@NotNull final CommitId commitId) {
        return this.openHistory(commitId);
    }

    @NotNull
    public CommitHistory getHistory(@NotNull final Ref2 ref) {
        return this.openHistory(ref);
    }

    @NotNull
    public CommitHistory loadHistory(@NotNull final Ref2 ref) {
        return this.openHistory(ref);
    }

    @NotNull
    public CommitHistory getCommitHistory(@NotNull final Ref2 ref) {
        return this.openHistory(ref);
    }

    @NotNull
    public InputStream openBlob(@NotNull final CommitId blobId) {
        return this.openBlobStream(blobId);
    }

    @NotNull
    public InputStream openStream(@NotNull final CommitId blobId) {
        return this.openBlobStream(blobId);
    }

    @NotNull
    public byte[] loadBlob(@NotNull final CommitId blobId) {
        return this.readBlob(blobId);
    }

    @NotNull
    public byte[] readFileAt(@NotNull final CommitId blobId) {
        return this.readBlob(blobId);
    }

    @NotNull
    public CommitId insertBlob(@NotNull final byte[] data) {
        return this.writeBlob(data);
    }

    @NotNull
    public CommitId insertBlob(@NotNull final byte[] bytes, final int offset, final int length) {
        return this.writeBlob(bytes, offset, length);
    }

    @NotNull
    public CommitId createBlob(@NotNull final byte[] bytes, final int offset, final int length) {
        return this.writeBlob(bytes, offset, length);
    }

    @NotNull
    public CommitId storeBytes(@NotNull final byte[] bytes, final int offset, final int length) {
        return this.writeBlob(bytes, offset, length);
    }

    @NotNull
    public CommitId insertBlob(@NotNull final InputStream stream, final long length) {
        return this.writeBlob(stream, length);
    }

    @NotNull
    public CommitId createBlob(@NotNull final InputStream stream, final long length) {
        return this.writeBlob(stream, length);
    }

    @NotNull
    public CommitId storeStream(@NotNull final InputStream stream, final long length) {
        return this.writeBlob(stream, length);
    }

    @NotNull
    public CommitId insertCommit(@NotNull final CommitBuilder commit) {
        return this.writeCommit(commit);
    }

    @NotNull
    public CommitId insertTag(@NotNull final TagBuilder tag) {
        return this.writeTag(tag);
    }

    public void appendReflog(@NotNull final Ref2 ref, @NotNull final CommitDescriptor descriptor) {
        this.appendDescriptor(ref, descriptor);
    }

    /**
     * Drops the cached configuration, so what was written to disk meanwhile is read again.
     */
    public void flush() {
        this.reloadCaches();
    }

    /**
     * The blob id the stream's content would get, without writing it.
     */
    @NotNull
    public CommitId hashStream(@NotNull final InputStream stream, final long length) {
        try {
            // The stream must supply exactly length bytes, since the id is hashed over a header
            // that declares that size.
            return CommitId.of(new ObjectInserter.Formatter().idFor(Constants.OBJ_BLOB, length, stream));
        }
        catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    @NotNull
    public CommitId hashEntry(@NotNull final InputStream stream) {
        try {
            // Unlike hashStream, this reads the whole stream into memory and writes it as a blob,
            // then returns the stored id.
            return this.writeBlob(stream.readAllBytes());
        }
        catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * A blob counts as binary when Git's own heuristic says so.
     */
    public boolean isBinaryBlob(@NotNull final CommitId blobId) {
        // The whole blob is read into memory before the check.
        return RawText.isBinary(this.readBlob(blobId));
    }

    public void createRepository(@NotNull final RemoteInfo svnRemote, final boolean bare, final boolean compatibilityMode, @Nullable final String encoding, @NotNull final GitSvnSettings settings) {
        // Adds the SVN remote, creating the Git database first when none exists yet.
        this.addRemote(svnRemote, bare, compatibilityMode, encoding, settings);
    }
}
