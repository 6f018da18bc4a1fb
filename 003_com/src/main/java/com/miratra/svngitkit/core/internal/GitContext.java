/*
 * Wraps a JGit file repository together with state loaded from it: a config view, a metadata store
 * read from the metadata directory, a path-encoding policy and a registry of SVN remotes. On top
 * of these it offers ref lookup, blob, commit and tag reading and writing, branch tracking and
 * SVN-remote setup. Static factories detect a normal or bare layout, build a FileRepository and
 * pass it to the private constructor, which registers the SVN URL formats and then calls
 * ensureOpen. Many public methods call ensureOpen first, so the loaded state is rebuilt on demand
 * after closeRepository clears it. The commit store, ref mapper and branch tracker are created
 * lazily on first use, and the methods after the alias marker forward to the main ones under other
 * names.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.commit.AuthInfo;
import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.CommitStore;
import com.miratra.svngitkit.core.commit.NamePrefix;
import com.miratra.svngitkit.core.commit.FileSystemPolicy;
import com.miratra.svngitkit.core.commit.RefName;
import com.miratra.svngitkit.core.commit.RefSpec;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.fetch.GitSvnSettings;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.internal.encoding.TextSource;
import com.miratra.svngitkit.core.internal.encoding.StringCodec;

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
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.StringUtils;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

// Represents git repository on disk.
public class GitContext {
    public static final ISVNCanceller canceller = new CancellerHolder();
    /**
     * Set once in the static initializer from sun.jnu.encoding, falling back to file.encoding;
     * initialize uses it as the pathname encoding when no encoding is given and the file-system
     * policy reports itself unsupported.
     */
    public static final String jnuEncoding;
    /**
     * Set once from os.name; it decides the default autocrlf flag of the factories, the line
     * separator used for appended ref files and the core.eol value written by initialize.
     */
    private static final boolean windows;
    /**
     * Executable name tried by getSvnScheme when the metadata store records no git path.
     */
    private static final String gitKeyword = "git";
    /**
     * Static and shared by every instance; initialize records its current value as the program
     * creation version of a new remote setup.
     */
    public static String placeholder = "?";
    public static int debugLevel = 0;
    public static int traceLevel = 0;
    /**
     * Supplies the JGit FS for every FileRepository built here, the default pathname encoding
     * choice and the filemode and symlink checks made during initialize.
     */
    private final FileSystemPolicy settings;
    /**
     * The allowAutocrlf value given at construction; openSubRepository passes it on, so nested
     * repositories use the same setting.
     */
    private final boolean flag;
    /**
     * Built from the auth options in the constructor, after ensureOpen has run, and cleared by
     * close; every SvnSession created here shares it.
     */
    private final RepositoryPool cache;
    private final AuthInfo options;
    /**
     * Replaced by initialize when a bare repository is created at the root, so it is not final.
     */
    private RepositoryDetector repoLocation;
    /**
     * True while the current repository object is open; closeRepository checks it so the same
     * repository is not closed twice.
     */
    private boolean open;
    /**
     * config, refStore and eolPolicy are loaded together by ensureOpen and cleared together by
     * closeRepository; ensureOpen reloads all of them if any one is null.
     */
    private ConfigFile config;
    private RemoteRegistry remotes;
    private TextSource eolPolicy;
    private boolean fileModeSupported;
    private GitConfigFile refStore;
    /**
     * Becomes null after close, which is how close detects a second call.
     */
    private Repository repository;
    private BranchTracking branchResolver;
    private CommitStore objectResolver;
    private CommitRevisionMapper refResolver;
    /**
     * Ordered handlers for SVN URLs: loadSvnUrl and findUrlFormat try them in list order. The
     * constructor adds two, and addUrlFormat appends after those.
     */
    private final List urlFormats = new ArrayList(2);
    /**
     * Memo for getSvnScheme; urlLoaded marks that the lookup has run, even when it produced null.
     */
    private String svnScheme;
    private boolean urlLoaded;

    public static void setPlaceholder(final String placeholder) {
        GitContext.placeholder = placeholder;
    }

    public static void setDebugLevel(final int debugLevel) {
        GitContext.debugLevel = debugLevel;
    }

    public static void setTraceLevel(final int traceLevel) {
        GitContext.traceLevel = traceLevel;
    }

    /**
     * The default autocrlf allowance is true on every platform except Windows.
     */
    public static GitContext openRepository(final File location, final AuthInfo options, final FileSystemPolicy settings) {
        return openRepository(location, options, settings, !windows);
    }

    /**
     * The regular work-tree layout is tried first and the bare layout only if that fails. If
     * neither is valid, the regular detector is kept with bare set to false, so a FileRepository
     * object still exists for that git dir and initialize can create it later. An IOException from
     * building the repository is rethrown as GitKitException2.
     */
    public static GitContext openRepository(final File location, final AuthInfo options, final FileSystemPolicy settings, final boolean allowAutocrlf) {
        RepositoryDetector path = RepositoryDetector.forRepository(location);
        boolean isBare = false;
        if (!path.isValid()) {
            final RepositoryDetector bare = RepositoryDetector.forBareRepository(location);
            isBare = bare.isValid();
            if (isBare) {
                path = bare;
            }
        }
        final Repository repository;
        try {
            repository = createFileRepository(path.getGitDir(), settings.getFileSystem(), isBare);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
        return new GitContext(path, options, settings, allowAutocrlf, repository);
    }

    /**
     * For a bare repository the detector is built from the git directory, otherwise from the work
     * tree; the autocrlf allowance has the same default as openRepository.
     */
    public static GitContext wrapRepository(final Repository repository, final AuthInfo info, final FileSystemPolicy settings) {
        final File metadata = repository.isBare() ? repository.getDirectory() : repository.getWorkTree();
        final RepositoryDetector paths = repository.isBare() ? RepositoryDetector.forBareRepository(metadata) : RepositoryDetector.forRepository(metadata);
        return new GitContext(paths, info, settings, !windows, repository);
    }

    /**
     * Alternate object directories are added through ExecutableSupport before setup(), so the
     * built repository can read objects from them; nothing is created on disk here.
     */
    public static FileRepository createFileRepository(final File gitDir, final FS fs, final boolean bare) throws IOException {
        final FileRepositoryBuilder builder = new FileRepositoryBuilder();
        builder.setGitDir(gitDir);
        builder.setFS(fs);
        if (bare) {
            builder.setBare();
        }
        ExecutableSupport.addAlternateObjects(builder);
        return new FileRepository(builder.setup());
    }

    public static boolean isNotWindows() {
        return !isWindows();
    }

    public static boolean isWindows() {
        return windows;
    }

    /**
     * URL formats are registered before ensureOpen, since remotes.init may read SVN URLs through
     * loadSvnUrl, which iterates urlFormats. The cache is assigned after ensureOpen, so getCache
     * returns null during that first load.
     */
    private GitContext(final RepositoryDetector paths, final AuthInfo options, final FileSystemPolicy settings, final boolean allowAutocrlf, final Repository repository) {
        this.registerUrlFormats();
        repoLocation = paths;
        this.options = options;
        this.settings = settings;
        flag = allowAutocrlf;
        this.repository = repository;
        open = true;
        ensureOpen();
        cache = RepositoryPool.forOptions(options);
    }

    /**
     * Created on first call and reused afterwards; setObjectResolver replaces it, and setting null
     * makes the next call build a fresh SvnMetadataStorage.
     */
    public CommitStore getObjectResolver() {
        if (objectResolver == null) {
            objectResolver = new SvnMetadataStorage(this);
        }
        return objectResolver;
    }

    public void setObjectResolver(final CommitStore objectResolver) {
        this.objectResolver = objectResolver;
    }

    /**
     * Same lazy pattern as getObjectResolver, with no setter, so the CherryPickResolver lives as
     * long as this context.
     */
    public CommitRevisionMapper getRefResolver() {
        if (refResolver == null) {
            refResolver = new CherryPickResolver(this);
        }
        return refResolver;
    }

    /**
     * Built on first call unless setBranchResolver supplied one earlier; every mapping method
     * below goes through this.
     */
    public BranchTracking getBranchResolver() {
        if (branchResolver == null) {
            branchResolver = new BranchTracker(this);
        }
        return branchResolver;
    }

    public void setBranchResolver(final BranchTracking resolver) {
        branchResolver = resolver;
    }

    public void addUrlFormat(final RemoteRefHandler handler) {
        urlFormats.add(handler);
    }

    public RepositoryPool getCache() {
        return cache;
    }

    public Repository getGitRepository() {
        Log.requireNonNull(repository);
        return repository;
    }

    /**
     * Does not call ensureOpen and is not cleared by closeRepository, so it returns the registry
     * built by the last ensureOpen.
     */
    public RemoteRegistry getRemotes() {
        return remotes;
    }

    /**
     * Does not call ensureOpen, so it returns null between closeRepository and the next method
     * that reloads state.
     */
    public ConfigFile getConfig() {
        return config;
    }

    public RepositoryDetector getRepoLocation() {
        return repoLocation;
    }

    public boolean isFileModeSupported() {
        return fileModeSupported;
    }

    public boolean isIndexAbsent() {
        ensureOpen();
        return !repository.getIndexFile().exists();
    }

    /**
     * Names come from JGit's full ref map, including HEAD; any name RefName.of rejects is logged
     * and skipped, so the result can be smaller than the map. Callers cast the raw collection to
     * RefSpec2 elements.
     */
    public Collection listRefs() {
        ensureOpen();
        final Set<String> refs = repository.getAllRefs().keySet();
        final Collection result = new ArrayList(refs.size());
        for (final String name : refs) {
            try {
                final RefName ref = RefName.of(name);
                result.add(ref.toRef());
            } catch (PatternException e) {
                // format is not supported
                Log.get().warn("Unsupported reference name '" + name + "', skip it");
            }
        }
        return result;
    }

    /**
     * Keeps HEAD and refs under heads, remotes, remote-tags and tags; for example
     * refs/notes/commits is dropped. The result is a HashSet, so the iteration order of listRefs
     * is not kept.
     */
    public Collection listSupportedRefs() {
        final Set refs = new HashSet();
        for (final RefSpec2 ref : (Collection<RefSpec2>) listRefs()) {
            final String name = ref.getName();
            if (name.equals("HEAD") || name.startsWith("refs/heads/") || name.startsWith("refs/remotes/") || name.startsWith("refs/remote-tags/") || name.startsWith("refs/tags/")) {
                refs.add(ref);
            }
        }
        return refs;
    }

    /**
     * Walks the work tree depth-first with an explicit stack instead of recursion. For each file
     * the detector recognizes as a ref file, the detector's ref for the containing directory is
     * added, so a directory holding two such files contributes its ref twice.
     */
    public Collection listTrackedFiles() {
        ensureOpen();
        final Collection result = new LinkedList();
        // This local File shadows the field of the same name; the ref-file checks below reach the
        // detector through this.repoLocation.
        final File repoLocation = getRepoLocation().getWorkTree();
        final Stack stack = new Stack();
        stack.push(repoLocation);
        while (!stack.isEmpty()) {
            final File parent = (File) stack.pop();
            final File[] files = FileUtil.listFiles(parent);
            for (final File file : files) {
                if (file.isDirectory()) {
                    stack.push(file);
                }
                if (file.isFile() && this.repoLocation.isRefFile(file)) {
                    result.add(this.repoLocation.refOf(parent));
                }
            }
        }
        return result;
    }

    public GitConfigFile getRefStore() {
        ensureOpen();
        return refStore;
    }

    /**
     * CRLF on Windows and LF elsewhere; appendToFile ends each entry with this.
     */
    public String getLineSeparator() {
        return !isWindows() ? "\n" : "\r\n";
    }

    public String getLf() {
        return "\n";
    }

    public FileSystemPolicy getSettings() {
        return settings;
    }

    public TextSource getEolPolicy() {
        ensureOpen();
        return eolPolicy;
    }

    public boolean isCompatibilityMode() {
        return remotes.isCompatibilityMode();
    }

    /**
     * True when the metadata store records an SVN remote; getRefStore reloads the store first if
     * it was cleared.
     */
    public boolean hasHeadCommit() {
        return getRefStore().getSvnRemote() != null;
    }

    public boolean hasRemotes() {
        return getRemotes().list().size() > 0;
    }

    public boolean isBare() {
        return repository.isBare();
    }

    public void copyFiles(final File oldDir) {
        ExecutableSupport.copyAdminFiles(oldDir, getRepoLocation().getMetadataDir());
    }

    /**
     * The scheme passed to ExecutableSupport is null when no usable git executable was found.
     */
    public InputStream openBlob(final CommitId oid) {
        return ExecutableSupport.openBlobStream(repository, oid, getSvnScheme());
    }

    public byte[] readBlob(final CommitId oid) {
        return ExecutableSupport.readBlobBytes(repository, oid);
    }

    public CommitId writeBlob(final byte[] bytes) {
        return writeBlob(bytes, 0, bytes.length);
    }

    /**
     * The inserter is closed in finally whether the insert succeeds or throws; any exception while
     * creating it is wrapped with its own message. A null from CommitId.fromNonZeroId is reported
     * as a failed write naming the repository root.
     */
    public CommitId writeBlob(final byte[] bytes, final int offset, final int size) {
        final ObjectInserter inserter;
        try {
            inserter = repository.getObjectDatabase().newInserter();
        } catch (Exception cause) {
            throw new GitKitException2(cause.getMessage(), cause);
        }
        ObjectId oid;
        try {
            oid = inserter.insert(Constants.OBJ_BLOB, bytes, offset, size);
        } catch (IOException cause) {
            throw GitKitException2.wrap(cause);
        } finally {
            Resources.closeQuietly(inserter);
        }
        final CommitId commitId = CommitId.fromNonZeroId(oid);
        if (commitId == null) {
            throw new GitKitException2("Couldn't write a blob to the repository at " + repoLocation.getRoot());
        }
        return commitId;
    }

    /**
     * Same flow as the byte-array overload, with size passed to JGit as the blob length for the
     * bytes read from the stream.
     */
    public CommitId writeBlob(final InputStream inputStream, final long size) {
        final ObjectInserter inserter;
        try {
            inserter = repository.getObjectDatabase().newInserter();
        } catch (Exception cause) {
            throw new GitKitException2(cause.getMessage(), cause);
        }
        ObjectId oid;
        try {
            oid = inserter.insert(Constants.OBJ_BLOB, size, inputStream);
        } catch (IOException cause) {
            throw GitKitException2.wrap(cause);
        } finally {
            Resources.closeQuietly(inserter);
        }
        final CommitId commitId = CommitId.fromNonZeroId(oid);
        if (commitId == null) {
            throw new GitKitException2("Couldn't write a blob to the repository at " + repoLocation.getRoot());
        }
        return commitId;
    }

    public boolean blobExists(final CommitId oid) {
        return ExecutableSupport.isBinaryStream(openBlob(oid), true);
    }

    /**
     * With no encoding given, UTF-8 is used when the file-system policy is supported, otherwise
     * the platform encoding. If remotes already exist, compatMode must match their mode or this
     * throws; with none, the mode is set. The repository is created only when the detector does
     * not see a valid layout, and the core, svn and gc keys are then written on every call. The
     * remote name is checked only after the config is saved, so a duplicate name throws with the
     * new settings already on disk.
     */
    public void initialize(final RepositoryConfig config, final boolean bare, final boolean compatMode, final String encoding, final GitSvnSettings attributes) {
        ensureOpen();
        String effectiveEncoding = encoding;
        if (effectiveEncoding == null) {
            effectiveEncoding = settings.isSupported() ? "UTF-8" : GitContext.jnuEncoding;
        }
        final Collection existing = remotes.list();
        if (existing.size() > 0) {
            if (remotes.isCompatibilityMode() != compatMode) {
                throw new GitKitException2("The repository at " + repoLocation.getGitDir() + " already is in " + (remotes.isCompatibilityMode() ? "compatibility" : "incompatibility") + " mode");
            }
        } else {
            remotes.setCompatibilityMode(compatMode);
        }
        try {
            // This one check decides both whether the repository is created and whether the pack
            // limits are written.
            boolean alreadyInitialized = repoLocation.isValid();
            if (!alreadyInitialized) {
                if (bare) {
                    // For a bare layout the root itself becomes the git dir. The old repository is
                    // closed and a bare one opened there; reloadRepository then clears and reloads
                    // the cached config and metadata store for it before create is called.
                    final File newGitDir = repoLocation.getRoot();
                    repoLocation = RepositoryDetector.forBareRepository(newGitDir);
                    repository.close();
                    repository = createFileRepository(newGitDir, settings.getFileSystem(), true);
                    this.reloadRepository();
                }
                repository.create(bare);
            }
            final StoredConfig conf = repository.getConfig();
            // For example, on Windows with keepLineEndings false, autocrlf becomes true and eol
            // becomes crlf; elsewhere autocrlf is false and eol is lf.
            conf.setBoolean("core", null, "autocrlf", isAutocrlfEnabled(attributes));
            conf.setString("core", null, "eol", isWindows() ? "crlf" : "lf");
            // filemode and symlinks come from the policy's read and write checks on the git
            // directory.
            conf.setBoolean("core", null, "filemode", settings.allowsRead(repository.getDirectory()));
            conf.setBoolean("core", null, "symlinks", settings.allowsWrite(repository.getDirectory()));
            conf.setString("svn", null, "pathnameencoding", effectiveEncoding);
            // gc.auto set to 0 turns off git's automatic garbage collection, and autodetach false
            // keeps any gc in the foreground.
            conf.setBoolean("gc", null, "autodetach", false);
            conf.setLong("gc", null, "auto", 0L);
            if (!alreadyInitialized) {
                conf.setString("pack", null, "windowmemory", "10m");
                conf.setString("pack", null, "packsizelimit", "20m");
            }
            if (bare) {
                conf.setBoolean("core", null, "bare", true);
            }
            conf.save();
        } catch (IOException cause) {
            throw GitKitException2.wrap(cause);
        }
        if (remotes.find(config.getName()) != null) {
            throw new GitKitException2("Failed to add svn-remote \"" + config.getName() + "\" : remote with such name already exists");
        }
        remotes.add(config);
        // The remotes, the one just added included, are written to the config files.
        remotes.reload(this, this.config, refStore);
        // The metadata store records the current static placeholder, and the detector then saves
        // its own state.
        refStore.setProgramCreationVersion(placeholder);
        getRepoLocation().save();
    }

    /**
     * True only on Windows, and only when the settings do not ask to keep line endings.
     */
    public static boolean isAutocrlfEnabled(final GitSvnSettings attributes) {
        return isWindows() && !attributes.isKeepLineEndings();
    }

    public GitContext openSubRepository(final File location) {
        return openRepository(location, options, settings, flag);
    }

    public SvnSession createRemoteSession(final RepositoryConfig config) {
        return new SvnSession(config, this, cache);
    }

    /**
     * Only the given remote is checked; the result is null when the URL is outside its repository
     * or path, or when no branch matches.
     */
    public CommitBranchPair findRemoteLocation(final RefSpec url, final RepositoryConfig first) {
        final Branch branch = findRemoteBranch(url, first);
        return branch == null ? null : new CommitBranchPair(first, branch);
    }

    /**
     * Remotes are tried in registry order, and the first one with a matching branch wins.
     */
    public CommitBranchPair findRemote(final RefSpec url) {
        ensureOpen();
        for (final RepositoryConfig remote : remotes.list()) {
            final Branch branch = findRemoteBranch(url, remote);
            if (branch != null) {
                return new CommitBranchPair(remote, branch);
            }
        }
        return null;
    }

    /**
     * The binding first picks a remote from the registry and then maps its path to a branch; a
     * null at either step gives null.
     */
    public CommitBranchPair findRemoteFor(final CommitMapping ref) {
        final RepositoryConfig config = ref.findBinding(getRemotes().list());
        if (config == null) {
            return null;
        }
        final Branch branch = ref.mapPath(config);
        if (branch == null) {
            return null;
        }
        return new CommitBranchPair(config, branch);
    }

    /**
     * failUnresolved throws a GitKitException2 naming the ref and repository root; the throw after
     * it only gives the compiler a path that does not fall through.
     */
    public RefTarget resolveRefTarget(final RefSpec2 ref) {
        final RefTarget target = findRefTarget(ref);
        if (target == null) {
            failUnresolved(ref);
            throw new UnsupportedOperationException();
        }
        return target;
    }

    public RefTarget findRefTarget(final RefSpec2 ref) {
        return findRefByName(ref.toRefName());
    }

    /**
     * An IOException from the lookup counts as not found. A symbolic ref yields the name of the
     * ref it points to, so HEAD pointing at refs/heads/main gives a RefTarget for refs/heads/main.
     * A plain ref yields its object id, and a plain ref without one throws
     * UnsupportedOperationException.
     */
    public RefTarget findRefByName(final RefName name) {
        ensureOpen();
        final Ref data;
        try {
            data = repository.findRef(name.getName());
        } catch (IOException e) {
            return null;
        }
        if (data == null) {
            return null;
        }
        final Ref target = data.getTarget();
        if (data.isSymbolic()) {
            return new RefTarget(RefName.of(target.getName()).toRef());
        }
        if (target.getObjectId() != null) {
            return new RefTarget(CommitId.wrap(target.getObjectId()));
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Same pattern as resolveRefTarget: unresolved refs end in the GitKitException2 thrown by
     * failUnresolved.
     */
    public CommitId getRefCommit(final RefSpec2 ref) {
        final CommitId value = findRefCommit(ref);
        if (value == null) {
            failUnresolved(ref);
            throw new UnsupportedOperationException();
        }
        return value;
    }

    public CommitId findRefCommit(final RefSpec2 ref) {
        ensureOpen();
        return resolveCommit(ref, true);
    }

    public CommitId findRefCommitByName(final RefName name) {
        return findObjectIdByName(name);
    }

    /**
     * Null for a missing ref, a lookup IOException, a ref without an object id, or a null from
     * CommitId.fromNonZeroId.
     */
    public CommitId findObjectIdByName(final RefName name) {
        ensureOpen();
        final Ref data;
        try {
            data = repository.findRef(name.getName());
        } catch (IOException e) {
            return null;
        }
        if (data == null) {
            return null;
        }
        final ObjectId oid = data.getObjectId();
        if (oid == null) {
            return null;
        }
        return CommitId.fromNonZeroId(oid);
    }

    public CommitId findRefIdByName(final RefSpec2 ref) {
        ensureOpen();
        return findObjectIdByName(ref.toRefName());
    }

    /**
     * With derefTag false, or when the ref does not resolve, the direct id is returned as is.
     * Otherwise tags are peeled: parseTag throws IncorrectObjectTypeException as soon as the id is
     * not a tag, which ends the loop with the last id. For example, a tag T pointing at commit C
     * sets the id to C on the first pass and stops on the second; a ref pointing straight at C
     * stops at once with C. A tag on a tree yields the tree id, not a commit.
     */
    public CommitId resolveCommit(final RefSpec2 ref, final boolean derefTag) {
        CommitId commitId = findRefIdByName(ref);
        if (commitId == null || !derefTag) {
            return commitId;
        }
        // peel annotated tags until an object that is not a tag is reached
        ObjectId oid = commitId.getObjectId();
        // The walk is disposed in finally on every exit, including the exception that ends the
        // loop.
        final RevWalk walk = new RevWalk(repository);
        try {
            while (true) {
                oid = walk.parseTag(oid).getObject().getId();
            }
        } catch (final IncorrectObjectTypeException cause) {
            commitId = CommitId.fromNonZeroId(oid);
        } catch (final IOException e) {
            throw GitKitException2.wrap(e);
        } finally {
            walk.dispose();
        }
        return commitId;
    }

    /**
     * closeRepository closes the current repository and clears config, refStore and eolPolicy, so
     * the ensureOpen call at the end rebuilds them from the reopened repository.
     */
    public void reloadRepository() {
        closeRepository();
        try {
            repository = openGitRepository();
        } catch (final IOException cause) {
            throw GitKitException2.wrap(cause);
        }
        open = true;
        ensureOpen();
    }

    /**
     * The bare flag is read from the current repository object, so calling this after close, which
     * sets repository to null, throws NullPointerException.
     */
    public FileRepository openGitRepository() throws IOException {
        return GitContext.createFileRepository(getRepoLocation().getGitDir(), settings.getFileSystem(), isBare());
    }

    /**
     * getRefCommit throws for a ref that does not resolve, so no walker is built for a missing
     * ref.
     */
    public CommitWalker createRefView(final RefSpec2 ref) {
        ensureOpen();
        return createObjectView(getRefCommit(ref));
    }

    public CommitWalker createObjectView(final CommitId targetCommit) {
        ensureOpen();
        return new CommitWalker(this, targetCommit);
    }

    /**
     * Walks the work tree depth-first. Each directory found empty is deleted, then its ancestors
     * are deleted while they are empty, stopping at the work tree root, at a non-empty directory
     * or at a path outside the root; the root itself is never deleted. Stack entries that no
     * longer exist when popped are skipped.
     */
    public void pruneEmptyDirs() {
        final File base = getRepoLocation().getWorkTree();
        final Stack stack = new Stack();
        stack.push(base);
        while (!stack.isEmpty()) {
            final File dir = (File) stack.pop();
            if (!dir.exists()) {
                continue;
            }
            final File[] files = FileUtil.listFiles(dir);
            if (files.length > 0) {
                for (final File file : files) {
                    if (file.isDirectory()) {
                        stack.push(file);
                    }
                }
            } else {
                final File parent = dir.getParentFile();
                File dirOrParent = dir;
                File parentOfParent = parent;
                // delete the empty directory and then its parents as long as they become empty
                while (!dirOrParent.equals(base) && FileUtil.listFiles(dirOrParent).length == 0) {
                    final File next = parentOfParent;
                    parentOfParent = parentOfParent.getParentFile();
                    // The ancestor check keeps every deletion inside the work tree, even when
                    // getParentFile walks past the root.
                    if (!SVNPathUtil.isAncestor(base.getAbsolutePath(), dirOrParent.getAbsolutePath())) {
                        break;
                    }
                    FileUtil.deleteFile(dirOrParent);
                    dirOrParent = next;
                }
            }
        }
    }

    /**
     * A summary is built per commit and folded with MergeInfo.merge, starting from null. Commits
     * with no binding or no matching remote contribute null, and an empty collection leaves the
     * summary null before it is wrapped.
     */
    public OptionalValue summarizeCommits(final Collection commits) {
        MergeInfo summary = null;
        for (final CommitId commit : (Collection<CommitId>) commits) {
            final MergeInfo group = buildSummary(commit);
            summary = MergeInfo.merge(summary, group);
        }
        return OptionalValue.of(summary);
    }

    /**
     * The prefix's string form is turned into a Location and checked against the metadata store.
     */
    public boolean isRefSupported(final NamePrefix ref) {
        return getRefStore().isSnapshot(new Location(ref.toString()));
    }

    public GitSvnSettings getLineEndingMode() {
        return getRefStore().getSettings();
    }

    /**
     * Returns the program creation version stored by initialize, for example the placeholder
     * value.
     */
    public String getRefPrefix() {
        return getRefStore().getProgramCreationVersion();
    }

    /**
     * Returns the metadata store's format version.
     */
    public int getRefLimit() {
        return getRefStore().getFormatVersion();
    }

    /**
     * Returns the metadata store's secondary format version.
     */
    public int getRefDepth() {
        return getRefStore().getSecondaryFormatVersion();
    }

    /**
     * Computed once per context from the configured git path, or "git" when none is set; the
     * result is null when ExecutableSupport reports that executable unavailable. urlLoaded is
     * never reset, so a later change to the configured path is not seen here.
     */
    public String getSvnScheme() {
        if (!urlLoaded) {
            urlLoaded = true;
            final GitConfigFile config = getRefStore();
            String value = config.getGitPath();
            if (value == null) {
                value = gitKeyword;
            }
            svnScheme = ExecutableSupport.isGitAvailable(value) ? value : null;
        }
        return svnScheme;
    }

    /**
     * Formats are tried in list order, and the first non-null provider wins; if every format
     * returns null, this throws. The logged name is the text after the last dot of the class name,
     * so a.b.Outer$Inner logs as Outer$Inner.
     */
    RemoteRefs loadSvnUrl(final GitConfigStore storage, final String section, final String subsection) {
        Log.get().debug("The repository supports " + urlFormats.size() + " SVN URL formats");
        for (final RemoteRefHandler format : (List<RemoteRefHandler>) urlFormats) {
            final String className = format.getClass().getName();
            final String formatName = className.substring(className.lastIndexOf('.') + 1);
            Log.get().debug("Trying " + formatName + " SVN URL format");
            final RemoteRefs provider = format.read(this, storage, section, subsection);
            if (provider != null) {
                Log.get().debug("SVN URL loaded using " + formatName + " format");
                return provider;
            }
            Log.get().debug(formatName + " format loading failed");
        }
        throw new GitKitException2("SVN URL is not specified");
    }

    /**
     * The first format whose matches accepts the provider writes it; a provider no format accepts
     * throws.
     */
    void saveSvnUrl(final GitConfigStore storage, final String section, final String subsection, final RemoteRefs provider) {
        final RemoteRefHandler format = findUrlFormat(provider);
        if (format == null) {
            throw new GitKitException2("Cannot find corresponding format for saving SVN URL provider " + provider);
        }
        format.write(this, storage, section, subsection, provider);
    }

    private RemoteRefHandler findUrlFormat(final RemoteRefs provider) {
        for (final RemoteRefHandler format : (List<RemoteRefHandler>) urlFormats) {
            if (format.matches(provider)) {
                return format;
            }
        }
        return null;
    }

    /**
     * The order here is the order loadSvnUrl tries the formats in: RemoteLocationSerializer before
     * FallbackUrlFormat.
     */
    private void registerUrlFormats() {
        urlFormats.add(new RemoteLocationSerializer());
        urlFormats.add(new FallbackUrlFormat());
    }

    /**
     * Keeps each ref for which the branch resolver returns a tracked ref; the result is a HashSet.
     */
    public Collection listBranchesWithMapping() {
        ensureOpen();
        final Collection result = new HashSet();
        for (final RefSpec2 ref : (Collection<RefSpec2>) listRefs()) {
            if (hasBranchMapping(ref)) {
                result.add(ref);
            }
        }
        return result;
    }

    /**
     * A second call returns early because repository is null. After this, methods that use
     * repository fail, and reloadRepository cannot reopen it because openGitRepository reads the
     * bare flag from it.
     */
    public void close() {
        if (repository == null) {
            return;
        }
        closeRepository();
        cache.clear();
        repository = null;
    }

    /**
     * Unlike close, this keeps the repository field and the cache, so reloadRepository can reopen
     * from the same git dir.
     */
    public void releaseRepository() {
        closeRepository();
    }

    /**
     * The walk is disposed before the tree is read, which works because the tree id is already
     * parsed into the returned RevCommit. A null from fromNonZeroId is reported as a parse error
     * for that commit.
     */
    public CommitId resolveTree(final CommitId commit) {
        final RevWalk walk = new RevWalk(repository);
        final RevCommit revision;
        try {
            revision = ExecutableSupport.parseCommitSafe(walk, commit.getObjectId());
        } catch (IOException cause) {
            throw GitKitException2.wrap(cause);
        } finally {
            walk.dispose();
        }
        final CommitId tree = CommitId.fromNonZeroId(revision.getTree().toObjectId());
        if (tree == null) {
            throw new GitKitException2("An error occurred while parsing commit " + commit);
        }
        return tree;
    }

    public boolean isValidLocation() {
        return getRepoLocation().isValid();
    }

    public RevCommit parseCommit(final CommitId oid) {
        ensureOpen();
        final RevWalk walk = new RevWalk(repository);
        RevCommit commit;
        try {
            commit = ExecutableSupport.parseCommitSafe(walk, oid.getObjectId());
        } catch (IOException cause) {
            throw GitKitException2.wrap(cause);
        } finally {
            walk.dispose();
        }
        return commit;
    }

    /**
     * IncorrectObjectTypeException extends IOException, so an id that is not a tag object is also
     * rethrown as GitKitException2.
     */
    public RevTag parseTag(final CommitId oid) {
        ensureOpen();
        final RevWalk walk = new RevWalk(repository);
        try {
            return walk.parseTag(CommitId.toObjectId(oid));
        } catch (IOException cause) {
            throw GitKitException2.wrap(cause);
        } finally {
            walk.dispose();
        }
    }

    /**
     * The inserter is closed in finally; unlike writeBlob, the id is wrapped directly without the
     * non-zero check.
     */
    public CommitId writeCommit(final CommitBuilder builder) {
        final ObjectInserter inserter;
        try {
            inserter = repository.newObjectInserter();
        } catch (Exception cause) {
            throw new GitKitException2(cause.getMessage(), cause);
        }
        ObjectId oid;
        try {
            oid = inserter.insert(builder);
        } catch (IOException cause) {
            throw GitKitException2.wrap(cause);
        } finally {
            Resources.closeQuietly(inserter);
        }
        return CommitId.wrap(oid);
    }

    public CommitId writeTag(final TagBuilder tag) {
        final ObjectInserter inserter;
        try {
            inserter = repository.newObjectInserter();
        } catch (Exception cause) {
            throw new GitKitException2(cause.getMessage(), cause);
        }
        ObjectId oid;
        try {
            oid = inserter.insert(tag);
        } catch (IOException cause) {
            throw GitKitException2.wrap(cause);
        } finally {
            Resources.closeQuietly(inserter);
        }
        return CommitId.wrap(oid);
    }

    /**
     * The ref file is created only when the detector maps the ref to a file and it is missing. The
     * entry's text is then appended, since FileWriter is opened in append mode, and followed by
     * the platform line separator, for example CRLF on Windows.
     */
    public void appendToFile(final RefSpec2 file, final ReflogEntry session) {
        final File location = repoLocation.refFile(file);
        try {
            if (location != null && !location.exists()) {
                location.createNewFile();
            }
        } catch (IOException cause) {
            throw GitKitException2.wrap(cause);
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(location, true);
            writer.write(session.toString());
            writer.write(getLineSeparator());
        } catch (IOException cause) {
            throw GitKitException2.wrap(cause);
        } finally {
            FileUtil.closeQuietly(writer);
        }
    }

    public void putMapping(final RefSpec2 branch, final NamePrefix remote, final RefSpec2 path) throws GitKitException2 {
        ensureOpen();
        getBranchResolver().setTracking(branch, remote, path);
    }

    /**
     * Same as putMapping, but the SVN side is given as a Branch instead of a RefSpec2.
     */
    public void putMappingWithRef(final RefSpec2 branch, final NamePrefix remote, final Branch path) throws GitKitException2 {
        ensureOpen();
        getBranchResolver().setTracking(branch, remote, path);
    }

    /**
     * A ref counts as mapped exactly when the branch resolver returns a tracked ref for it.
     */
    public boolean hasBranchMapping(final RefSpec2 ref) {
        ensureOpen();
        return getBranchResolver().getTrackedRef(ref) != null;
    }

    public void removeMapping(final RefSpec2 branch) {
        ensureOpen();
        getBranchResolver().clearTracking(branch);
    }

    public void addMapping(final RefSpec2 ref) throws GitKitException2 {
        ensureOpen();
        getBranchResolver().syncTracking(ref);
    }

    public RefSpec2 getMappedRef(final RefSpec2 branch) {
        ensureOpen();
        return getBranchResolver().getTrackedRef(branch);
    }

    public NamePrefix getMappedRefInfo(final RefSpec2 branch) {
        ensureOpen();
        return getBranchResolver().getRemoteName(branch);
    }

    public void removeMappedRef(final RefSpec2 svnBranch) throws GitKitException2 {
        ensureOpen();
        getBranchResolver().removeTracking(svnBranch);
    }

    /**
     * Throws on every call; callers place a throw after it only to satisfy the compiler.
     */
    private void failUnresolved(final RefSpec2 ref) {
        throw new GitKitException2("Cannot resolve " + ref + " for repository at " + repoLocation.getRoot());
    }

    private CommitWalkResult compareCommits(final CommitId left, final CommitId right) {
        final HistoryWalker walk = new HistoryWalker(this, parseCommit(left));
        return walk.collectHistory(parseCommit(right));
    }

    /**
     * Null when the commit has no SVN binding or no remote maps it. Otherwise the result is a
     * single-revision range at the branch's SVN path under the session's repository path; for
     * revision 42 the range is 42 to 42.
     */
    private MergeInfo buildSummary(final CommitId oid) {
        final RepoBinding commit = getObjectResolver().findBinding(oid);
        if (commit == null) {
            return null;
        }
        final CommitBranchPair pair = findRemoteFor(commit);
        if (pair == null) {
            return null;
        }
        final SvnSession session = createRemoteSession(pair.getCommit());
        final Branch branch = pair.getBranch();
        final MergeInfoBuilder2 builder = new MergeInfoBuilder2(session.getRepositoryPath());
        builder.addRange(branch.getSvnPath(), commit.getRevision(), commit.getRevision());
        return builder.build();
    }

    /**
     * Both URLs must name the same repository; leading slashes are stripped from both paths before
     * the ancestor test. For example, config path /repo and URL path /repo/branches/x become repo
     * and repo/branches/x, and branches/x is looked up in the remote's branches.
     */
    private Branch findRemoteBranch(final RefSpec url, final RepositoryConfig config) {
        final RefSpec configUrl = config.getUrl();
        if (!RefSpec.isSameRepository(configUrl, url)) {
            return null;
        } else {
            String pathPrefix = configUrl.getPath();
            String testedPath = url.getPath();
            if (pathPrefix.startsWith("/")) {
                pathPrefix = PathUtils.stripLeadingSlash(pathPrefix);
            }
            if (testedPath.startsWith("/")) {
                testedPath = PathUtils.stripLeadingSlash(testedPath);
            }
            if (!SVNPathUtil.isAncestor(pathPrefix, testedPath)) {
                return null;
            } else {
                final String relativePath = PathUtils.relativize(pathPrefix, testedPath);
                return config.getBranches().find(relativePath);
            }
        }
    }

    // Lazily loads the configuration, the metadata store and the remotes.
    private void ensureOpen() {
        // remotes is not part of this check; it is rebuilt whenever the three cached fields are.
        if (this.config != null && this.refStore != null && this.eolPolicy != null) {
            return;
        }
        try {
            this.config = new ConfigFile(repository.getConfig());
        } catch (final IllegalArgumentException cause) {
            throw new GitKitException2(cause.getMessage(), cause);
        }
        fileModeSupported = settings.syncRef(this, "core", "filemode", true);
        // This depends on config from the step above, so the order matters. An eol name of "none"
        // in any letter case selects TextSource.PLAIN_ENCODING.
        eolPolicy = parseEolPolicy(this.config.getPathnameEncoding());
        // The metadata store is loaded from the metadata directory, and the remote registry is
        // initialized last because it receives both the config view and that store.
        final File refsContainer = repoLocation.getMetadataDir();
        refStore = new GitConfigFile(refsContainer);
        refStore.load();
        remotes = new RemoteRegistry();
        remotes.init(this, this.config, refStore);
    }

    private TextSource parseEolPolicy(final String eolPolicy) {
        // Any other name, for example UTF-8, is passed to a new StringCodec as its encoding name.
        return "none".equalsIgnoreCase(eolPolicy) ? TextSource.PLAIN_ENCODING : new StringCodec(eolPolicy);
    }

    private void closeRepository() {
        // The open flag makes a second call, for example close after releaseRepository, skip the
        // repository close while still clearing the cached state.
        if (open) {
            repository.close();
            open = false;
        }
        if (this.config != null || this.refStore != null || this.eolPolicy != null) {
            this.config = null;
            this.refStore = null;
            this.eolPolicy = null;
        }
        if (this.config != null || this.refStore != null || this.eolPolicy != null) {
            this.config = null;
            this.refStore = null;
            this.eolPolicy = null;
        }
    }

    private void removeReachable(final List commitNumbers, final CommitId oid) {
        final Repository gitRepository = getGitRepository();
        final RevWalk queue = new RevWalk(gitRepository);
        try {
            queue.reset();
            queue.markStart(queue.lookupCommit(oid.getObjectId()));
            final RevFilter filter = RevFilter.ALL;
            queue.setRevFilter(filter);
            for (final RevCommit commit : queue) {
                commitNumbers.remove(commit);
                if (commitNumbers.size() == 0) {
                    break;
                }
            }
        } catch (final IOException cause) {
            throw GitKitException2.wrap(cause);
        } finally {
            queue.dispose();
        }
    }

    // The accessors above under the other names their callers use.

    public Repository getRepository() {
        return getGitRepository();
    }

    public TextSource getPathMapper() {
        return getEolPolicy();
    }

    public CommitId resolveRef(final RefSpec2 ref) {
        return findRefCommit(ref);
    }

    public static GitContext open(final File location, final AuthInfo options, final FileSystemPolicy settings) {
        return openRepository(location, options, settings);
    }

    /**
     * Opens exactly like openRepository; nothing is created on disk here.
     */
    public static GitContext createFileRepository(final File location, final AuthInfo options, final FileSystemPolicy settings) {
        return openRepository(location, options, settings);
    }

    /**
     * Also only opens; creating the repository on disk happens in initialize.
     */
    public static GitContext create(final File location, final AuthInfo options, final FileSystemPolicy settings) {
        return openRepository(location, options, settings);
    }

    public void release() {
        close();
    }

    public CommitId findCommit(final RefSpec2 ref) {
        return findRefCommit(ref);
    }

    public CommitStore getBinding() {
        return getObjectResolver();
    }

    public CommitBranchPair findBranchPair(final RefSpec url, final RepositoryConfig config) {
        return findRemoteLocation(url, config);
    }

    public GitContext openSubmodule(final File location) {
        return openSubRepository(location);
    }

    public RepositoryDetector getPaths() {
        return getRepoLocation();
    }

    public TextSource getEnvironment() {
        return getEolPolicy();
    }

    /**
     * True when the metadata store records an SVN remote, the same test as hasHeadCommit.
     */
    public boolean isDetached() {
        return hasHeadCommit();
    }

    public boolean isPrefixDetached(final NamePrefix remote) {
        return isRefSupported(remote);
    }

    public Collection<RefSpec2> getReferences() {
        return (Collection<RefSpec2>) listSupportedRefs();
    }

    public CommitId getCommitId(final RefSpec2 ref) {
        return getRefCommit(ref);
    }

    public CommitWalker getHistory(final CommitId commit) {
        return createObjectView(commit);
    }

    public boolean isTracking(final RefSpec2 ref) {
        return hasBranchMapping(ref);
    }

    public RefSpec2 findMappedRef(final RefSpec2 ref) {
        return getMappedRef(ref);
    }

    public CommitId resolve(final RefName name) {
        return findRefCommitByName(name);
    }

    public CommitId resolve(final RefSpec2 ref) {
        return getRefCommit(ref);
    }

    public RefTarget getRef(final RefSpec2 ref) {
        return findRefTarget(ref);
    }

    public RefTarget readRef(final RefSpec2 ref) {
        return findRefTarget(ref);
    }

    /**
     * Returns every ref listRefs can parse, not only those under refs/heads.
     */
    public Collection<RefSpec2> getHeadRefs() {
        return allRefs();
    }

    /**
     * Drops the cached repository state, so later reads see what a git command changed.
     */
    public void refresh() {
        releaseRepository();
    }

    public void appendReflog(final RefSpec2 ref, final ReflogEntry entry) {
        appendToFile(ref, entry);
    }

    public CommitWalker getUpdater(final RefSpec2 ref) {
        return createRefView(ref);
    }

    public CommitWalker getUpdaterFor(final CommitId commit) {
        return createObjectView(commit);
    }

    public SvnSession getSession(final RepositoryConfig config) {
        return createRemoteSession(config);
    }

    public RemoteRegistry getSubmoduleStore() {
        return getRemotes();
    }

    public RemoteRegistry stateStore() {
        return getRemotes();
    }

    public CommitWalker getRefEditor(final RefSpec2 ref) {
        return createRefView(ref);
    }

    public SvnSession openSession(final RepositoryConfig config) {
        return createRemoteSession(config);
    }

    /**
     * Lets go of the git repository before a git command changes it on disk; unlock opens it
     * again.
     */
    public void lock() {
        releaseRepository();
    }

    public void unlock() {
        // Reopens the repository from the same git dir and reloads the cached config, metadata
        // store and encoding policy.
        reloadRepository();
    }

    public RepositoryDetector getMetadataPaths() {
        return getRepoLocation();
    }

    public Collection<RefSpec2> allRefs() {
        return (Collection<RefSpec2>) listRefs();
    }

    public RefTarget getTarget(final RefSpec2 ref) {
        return resolveRefTarget(ref);
    }

    public CommitId insertTag(final TagBuilder tag) {
        return writeTag(tag);
    }

    public CommitId insertCommit(final CommitBuilder builder) {
        return writeCommit(builder);
    }

    public boolean isSnapshot(final NamePrefix remote) {
        return isRefSupported(remote);
    }

    static {
        // os.name is lower-cased before the search, so any letter case of "windows" in it counts.
        String encoding = System.getProperty("sun.jnu.encoding");
        if (encoding == null) {
            encoding = System.getProperty("file.encoding");
        }
        jnuEncoding = encoding;
        final String os = System.getProperty("os.name");
        windows = os != null && StringUtils.toLowerCase(os).indexOf("windows") != -1;
    }
}
