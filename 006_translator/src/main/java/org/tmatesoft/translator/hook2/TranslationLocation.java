package org.tmatesoft.translator.hook2;

import org.tmatesoft.translator.undo.UndoLog;
import org.tmatesoft.translator.chook.RunMode;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.FileBackup;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.translator.merge.Annotator;
import org.tmatesoft.translator.push.GraphTranslator;
import org.tmatesoft.translator.push.RefChanges;
import org.tmatesoft.translator.push.RefIndex;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.push.RejectedRefUpdateException;
import org.tmatesoft.translator.push.RejectedUpdateException;
import org.tmatesoft.translator.push.RejectionKind;
import org.tmatesoft.translator.push.RootRelativeRefResolver;
import org.tmatesoft.translator.push.SnapshotBuilder;
import org.tmatesoft.translator.push.TranslationResult;
import org.tmatesoft.translator.commitmessage.Matcher2;
import org.tmatesoft.translator.push.TaskConsumer;
import org.tmatesoft.translator.chook.AuthorMappingValidator;
import org.tmatesoft.translator.chook.CommitScanner;
import org.tmatesoft.translator.chook.ReportUpdater;
import org.tmatesoft.translator.push.SkippedCommitQueue;
import org.tmatesoft.translator.repository.TranslationOptions;
import org.tmatesoft.translator.push.GitPushOperation;
import org.tmatesoft.translator.graph.DisallowedRefUpdateException;
import org.tmatesoft.translator.graph.NonFastForwardException;
import org.tmatesoft.translator.graph.RefUpdateKind;
import org.tmatesoft.translator.graph.CommitFilter;
import org.tmatesoft.translator.graph.GraphFactory;
import org.tmatesoft.translator.graph.PushMode;
import org.tmatesoft.translator.graph.PushProcessor;
import org.tmatesoft.translator.graph.PushResult;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefSnapshotBuilder;
import org.tmatesoft.translator.graph.ReferenceDiff;
import org.tmatesoft.translator.graph.ReferenceModification;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.repository.RefMapper;
import org.tmatesoft.translator.repository.RevisionPropertyMapping;
import org.tmatesoft.translator.repository.RefChange;
import org.tmatesoft.translator.repository.FetchProgress;
import org.tmatesoft.translator.repository.RefSnapshot;
import org.tmatesoft.translator.repository.RefStorage;
import org.tmatesoft.translator.repository.RefUpdateResult;
import org.tmatesoft.translator.chook.CommitHandler;
import org.tmatesoft.translator.chook.CompositeCommitHandler;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.chook.WorkspaceLayout;
import org.tmatesoft.translator.config.RecoveryMode;
import org.tmatesoft.translator.config.SafeMode;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.CommitMessageTemplate;
import org.tmatesoft.translator.config.MirrorType;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.SyncContext;
import org.tmatesoft.translator.sync.RepositorySync;
import org.tmatesoft.translator.sync.SubgitLayout;
import org.tmatesoft.translator.sync.SubgitRepository;
import org.tmatesoft.translator.sync.TranslationRelay;
import org.tmatesoft.translator.applypatch.ClassPath;
import org.tmatesoft.translator.undo.RenameUndo;
import org.tmatesoft.translator.undo.RevertConfigurationUndo;
import org.tmatesoft.translator.undo.RevertInstallationUndo;
import org.tmatesoft.translator.undo.RevertLayoutUndo;
import org.tmatesoft.translator.chook.GcCommand;
import org.tmatesoft.translator.chook.ThresholdGcPolicy;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.process.CommandLineParser;
import org.tmatesoft.translator.util.SyncErrorStore;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.LinkException;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.RefClashException;
import org.tmatesoft.translator.util.RevisionRange;
import org.tmatesoft.translator.util.RevisionRanges;
import org.tmatesoft.translator.util.TranslatorException;

import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.BranchName;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.CommitMessageRewriter;
import com.miratra.svngitkit.core.fetch.CommitOption;
import java.util.HashMap;
import org.tmatesoft.translator.graph.CommitInfo;
import com.miratra.svngitkit.core.fetch.GitSvnSettings;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.NotificationMessage;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefUpdate2;
import com.miratra.svngitkit.core.fetch.RepositoryFetcher;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.RepositorySession;
import com.miratra.svngitkit.core.fetch.RevisionStore;
import com.miratra.svngitkit.core.fetch.DiffEditor;
import com.miratra.svngitkit.core.model.MappingRecord;
import com.miratra.svngitkit.core.fetch.CopyListener;
import com.miratra.svngitkit.core.fetch.RevisionFinder;
import org.tmatesoft.translator.repository.SvnLayoutChange;
import com.miratra.svngitkit.core.fetch.RetryPolicy;
import com.miratra.svngitkit.core.error.AuthenticationException;
import com.miratra.svngitkit.core.error.CancelledException;
import com.miratra.svngitkit.core.error.GitCommandException;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.FlaggedException;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.CancellationChecker;
import com.miratra.svngitkit.core.internal.ConfigFile;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RevisionNoteStore;
import org.tmatesoft.translator.chook.CommitMapping;
import com.miratra.svngitkit.core.internal.RefNameBindings;
import com.miratra.svngitkit.core.internal.RefNameCodec;
import com.miratra.svngitkit.core.internal.RemoteConfig;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.Scope;
import com.miratra.svngitkit.core.internal.SvnUrlMapping;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.internal.fetch.FetchLogger;
import com.miratra.svngitkit.core.internal.fetch.RefStrategy;

/**
 * Holds the fixed wiring of a location: context, SVN-Git settings, the chosen LocationOptions, the
 * Git directory, the workspace layout and the duplicate-path flag. All of these are set once in a
 * constructor, and only the identity resolver override can change later. Methods keep no other
 * state between calls, so each call reads the repository afresh through its own session.
 */
public class TranslationLocation {

    /**
     * Upper bound on repeated passes. sync retries the automatic push of unprocessed commits at
     * most this many times. syncAllRefs and syncRefsAndCommit likewise retry restoring refs after
     * lock failures at most this many times before giving up.
     */
    public static final int MAX_SYNC_PASSES = 4;
    /**
     * Notes ref handed to RefStorage.open whenever the record of an unsynced branch is reset
     * (findUnsynced), written (writeBackup) or restored (restoreBackup). Each of those calls
     * resets the storage in a finally block.
     */
    public static final Ref2 UNSYNCED_REF = Ref2.fromName("refs/notes/subgit/unsynced");
    /**
     * writeTranslatorConfig stores, under this section with the SVN location as subsection and
     * PATH_KEY as key, the relative path between the context directory and the Git directory.
     */
    public static final String TRANSLATOR_SECTION = "translator";
    public static final String PATH_KEY = "path";

    /**
     * Reflog texts chosen in buildRefUpdate: the deletion text when the new commit is null, the
     * update text for every other ref write done while restoring refs to SVN state.
     */
    private static final String UPDATED_REF_MESSAGE = "Reference was updated to reflect SVN state";
    private static final String DELETED_REF_MESSAGE = "Reference was deleted to reflect SVN state";
    /**
     * Read once from the version information; used as the name in the PersonIdent that signs
     * backup refs and unsynced-branch records.
     */
    public static final String PRODUCT_NAME = Version.getInstance().getReadableName();
    public static final String SUPPORT_EMAIL = "support@vendor.example";
    private static final String CORRUPTION_MESSAGE = "Error: potential corruption detected. Verifying repository...";

    /**
     * Builds a location from nothing but a Git directory. The private constructor then discovers
     * the repository layout, the context and the matching location from the Git repository itself.
     */
    public static TranslationLocation createFromDirectory(File repository, Config2 environment) {
        return new TranslationLocation(RepositoryKey.forDirectory(repository), environment);
    }

    /**
     * For a repository context that owns its Git directory; the Git directory is taken from the
     * repository object instead of being passed separately.
     */
    public static TranslationLocation createForRepository(@NotNull SubgitRepository repository, @NotNull SvnGitSettings git, @NotNull LocationOptions location) {
        return new TranslationLocation(repository, repository.getGitDirectory(), git, location);
    }

    /**
     * For a shared sync context that can serve several locations; the caller names both the Git
     * directory and the location explicitly.
     */
    public static TranslationLocation createForLocation(@NotNull SyncContext context, @NotNull RepositoryKey gitDir, @NotNull SvnGitSettings git, @NotNull LocationOptions location) {
        return new TranslationLocation(context, gitDir, git, location);
    }

    /**
     * Fetch logger used when the settings are not verbose. It sends every fetch message to the
     * debug level, while verbose settings select the library's verbose logger instead (see
     * configureSync).
     */
    public static final FetchLogger DEFAULT_CALLBACK = new FetchLogger() {
        @Override
        public void log(String message) {
            Logger2.getInstance().debug(message);
        }
    };

    /**
     * Source of the environment, repository factory, license settings, authors mapping and
     * repository root. It is either a repository-owned context or a shared sync context, depending
     * on which constructor ran.
     */
    @NotNull
    private final AbstractRepositoryConfigurator context;
    @NotNull
    private final SvnGitSettings config;
    private final LocationOptions location;
    private final RepositoryKey gitDir;
    /**
     * Workspace layout of gitDir. In the constructor taking an explicit context, createSettings
     * also applies the location's hooks directory. The directory-based constructor takes the
     * layout exactly as the repository access returns it.
     */
    @NotNull
    private final WorkspaceLayout settings;
    /**
     * True when two or more configured locations share the same normalized SVN path.
     * latestRemoteRevision then searches for the first revision touching this location's layout
     * instead of taking the HEAD revision of the remote.
     */
    private final boolean multiLocation;

    /**
     * Optional override for author mapping. When null, resolveConfig and syncGitToSvn fall back to
     * the location's authors resolver.
     */
    @Nullable
    private IdentityResolver identityResolver;

    /**
     * Wires an already known context. The settings are derived through createSettings, so a hooks
     * directory set in the location replaces the factory default.
     */
    private TranslationLocation(@NotNull AbstractRepositoryConfigurator context, @NotNull RepositoryKey gitDir, @NotNull SvnGitSettings config, @NotNull LocationOptions location) {
        this.context = context;
        this.config = config;
        this.location = location;
        this.gitDir = gitDir;
        this.settings = createSettings(context, gitDir, location);
        multiLocation = hasDuplicatePaths(config);
    }

    /**
     * Discovers everything from the Git directory. A transient repository is opened only to locate
     * the repository layout and is closed in the inner finally block before the fields are filled.
     * Any failure, including the LinkException thrown when no location points at this Git
     * directory, leaves through sneakyThrow unchanged.
     */
    private TranslationLocation(@NotNull RepositoryKey gitDir, @NotNull Config2 environment) {
        try {
            this.gitDir = gitDir;
            GitRepositoryAccess gitConfig = environment.getAccess();
            settings = gitConfig.layoutFor(gitDir);
            Repository transientRepository = gitConfig.openRepository(gitDir, false);
            RepositoryInfo file;
            AbstractRepositoryConfigurator context;
            try {
                file = RepositoryLocator.locateFromGit(transientRepository, gitConfig, gitDir);
                // A repository-owned layout opens a repository context at gitDir. Any other layout
                // is cast to RepositoryLayout and becomes a shared sync context.
                if (file instanceof SubgitLayout) {
                    context = SubgitRepository.openAt(gitDir, (SubgitLayout) file, environment);
                } else {
                    context = SyncContext.create((RepositoryLayout) file, environment);
                }
            } finally {
                transientRepository.close();
            }
            this.context = context;
            this.config = context.getSvnGitSettings();
            // A repository-owned context has a single default location. A shared context must be
            // searched for the location whose Git root is this directory.
            if (context instanceof SubgitRepository) {
                this.location = config.getDefaultLocation();
            } else {
                LocationOptions location = null;
                File currentGitDirectory = gitConfig.getDirectory(gitDir);
                // Paths are compared after FileUtil.canonicalOrAbsolute on both sides, so
                // different spellings of the same directory can match. No break follows a match,
                // so the last matching location wins. Any location without a Git root aborts the
                // whole lookup, even if a later one would have matched.
                for (LocationOptions searched : config.getRepositories()) {
                    File svnRepositoryRoot = searched.getGitRepositoryRoot();
                    if (svnRepositoryRoot == null) {
                        throw new LinkException(gitDir, "Invalid Git repository configuration: repository at '%s' is not linked to Git repository at '%s'", file.getDirectory(), gitDir.getPath());
                    }
                    if (FileUtil.canonicalOrAbsolute(currentGitDirectory).equals(FileUtil.canonicalOrAbsolute(gitConfig.getDirectory(RepositoryKey.forDirectory(svnRepositoryRoot))))) {
                        location = searched;
                    }
                }
                if (location == null) {
                    throw new LinkException(gitDir, "Invalid Git repository configuration: repository at '%s' is not linked to Git repository at '%s'",
                            file.getDirectory(), gitDir.getPath());
                }
                this.location = location;
            }
            this.multiLocation = hasDuplicatePaths(config);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Asks the repository factory for the layout of the Git directory, then points its hooks
     * directory at the location's directory when one is configured. A null location value keeps
     * whatever the factory returned.
     */
    @NotNull
    private static WorkspaceLayout createSettings(@NotNull AbstractRepositoryConfigurator context, @NotNull RepositoryKey gitDir, @NotNull LocationOptions location) {
        WorkspaceLayout settings = context.getRepositoryFactory().layoutFor(gitDir);
        File hooksDirectory = location.getHooksDirectory();
        if (hooksDirectory != null) {
            settings.setHooksDirectory(hooksDirectory);
        }
        return settings;
    }

    @NotNull
    public WorkspaceLayout getSettings() {return settings;}

    @Nullable
    public IdentityResolver getIdentityResolver() {
        return identityResolver;
    }

    public void setIdentityResolver(@Nullable IdentityResolver identityResolver) {
        this.identityResolver = identityResolver;
    }

    @NotNull
    public AbstractRepositoryConfigurator getContext() {
        return context;
    }

    public RepositoryInfo getRepositoryFile() {return context.getSettings();}

    @NotNull
    public Config2 getSystemReader() {return context.getEnvironment();}

    public LocationOptions getLocation() {
        return location;
    }

    @NotNull
    public SvnGitSettings getGitConfig() {
        return config;
    }

    private boolean isMultiLocation() {
        return multiLocation;
    }

    public RepositoryKey getGitDir() {
        return gitDir;
    }

    public boolean hasUnsyncedChanges() {
        return settings.hasUnsyncedChanges();
    }

    public void setUndoLog(UndoLog undoLog) {settings.setFilter(undoLog);}

    @NotNull
    public FileBackup getSvnLayout() {
        return settings.getFileBackup();
    }

    /**
     * Checks the location settings before translation, in three steps. Root-level bindings are
     * refused when replacements, deletions or force pushes are permitted; disallowRepositoryMirror
     * set to true skips this step. The path encoding must be "none" or a charset name the JVM
     * accepts. The minimal revision must not exceed maxSvnRevision.
     */
    public void validateRepositoryLayout(long maxSvnRevision, boolean disallowRepositoryMirror) {
        try {
            if (!disallowRepositoryMirror) {
                final List<BranchBinding> repositoryMirrorLocations = new ArrayList<BranchBinding>();
                for (BranchBinding mirror : location.getLayout().getLayoutPaths()) {
                    // An empty or "." SVN pattern binds the repository root itself, as opposed to
                    // a path such as "trunk" inside it.
                    String prefix = mirror.getSvnPattern();
                    if ("".equals(prefix) || ".".equals(prefix)) {
                        repositoryMirrorLocations.add(mirror);
                    }
                }
                // Any policy other than REJECT_ALL for replacements or deletions, or force pushes
                // being allowed, is treated as mirror-style rewriting. Combined with a root
                // binding, this is refused, and the message lists every offending binding on its
                // own indented line.
                boolean hasRepositoryMirror = getLocation().getReplacementPolicy() != CommitFilter.REJECT_ALL || getLocation().getDeletionPolicy() != CommitFilter.REJECT_ALL || getLocation().isForcePushAllowed();
                if (hasRepositoryMirror && !repositoryMirrorLocations.isEmpty()) {
                    StringBuilder message = new StringBuilder();
                    message.append("Repository layout has an option with empty SVN part:\n\n");
                    for (BranchBinding bindingLocation : repositoryMirrorLocations) {
                        message.append("  ").append(bindingLocation).append("\n");
                    }
                    message.append("\nThese options are not allowed in local mirror mode; please use remote mirror mode instead.");
                    throw ConfigurationException.create(message.toString());
                }
            }
            String pathEncoding = location.getPathEncoding();
            // "none" in any letter case turns path encoding off. Any other value is only checked
            // with Charset.forName. An unsupported name and a syntactically illegal name each
            // become a ContextException that names the config file.
            if (!"none".equalsIgnoreCase(pathEncoding)) {
                try {
                    Charset.forName(pathEncoding);
                } catch (UnsupportedCharsetException e) {
                    throw ContextException.wrap(e, "Unsupported path encoding '%s', check '%s' file.", pathEncoding, getRepositoryFile().getConfigFile());
                } catch (IllegalCharsetNameException e) {
                    throw ContextException.wrap(e, "Illegal path encoding '%s', check '%s' file.", pathEncoding, getRepositoryFile().getConfigFile());
                }
            }
            // For example, a minimal revision of 120 with a latest SVN revision of 100 is refused.
            // Passing -1 as maxSvnRevision skips the check entirely.
            if (maxSvnRevision >= 0 && location.getMinimalRevision() > maxSvnRevision) {
                throw new ConfigurationException(context.getRepositoryRoot(), "Minimal revision specified in '%s' can't be larger than the latest SVN revision (%s).", getRepositoryFile().getConfigFile(), maxSvnRevision);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Validates the Git side before a push is accepted. A session is opened without a tunnel, and
     * the repository config is applied without credentials. New refs whose names clash by path
     * with existing ones are rejected first, then the policy checks of checkCommitDiffs run. Every
     * failure is rewrapped as TranslatorException, and the session is closed in every case.
     */
    public void checkRefs(@Nullable List<CommitRecord> commits) {
        try {
            RepositorySession svn = null;
            try {
                svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
                applyRepositoryConfig(svn, null);
                GitSvnRepository ctx = svn.getContext();
                checkRefDeltas(ctx, commits, null);
                checkCommitDiffs(ctx, commits);
            } catch (Throwable e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rejects created refs whose name is a path prefix of an existing ref, or has an existing ref
     * as a path prefix, since Git cannot hold both refs/heads/a and refs/heads/a/b. Null or empty
     * commits, or commits that create no ref, return at once. When the caller passes no snapshot,
     * one is loaded from the repository together with the commit records.
     */
    private void checkRefDeltas(@NotNull GitSvnRepository svn, @Nullable List<CommitRecord> commits, @Nullable RefSnapshot refs) throws RefClashException {
        if (commits == null || commits.isEmpty()) {
            return;
        }
        List<Ref2> addedRefs = collectAddedRefs(commits);
        if (addedRefs.isEmpty()) {
            Logger2.getInstance().debug("Checking ref deltas, no added refs detected");
            return;
        }
        if (refs == null) {
            refs = RefSnapshot.snapshot(svn, (List) commits);
        }
        // A linked map keeps the clashes in the order of the added refs, so the error message
        // lists them in commit order.
        Map<Ref2, Ref2> clashes = new LinkedHashMap<Ref2, Ref2>(addedRefs.size());
        for (Ref2 added : addedRefs) {
            Ref2 clash = findClashingRef(added, refs);
            if (clash != null) {
                clashes.put(added, clash);
            }
        }
        if (!clashes.isEmpty()) {
            throw clashError(clashes);
        }
        Logger2.getInstance().debug("Checking ref deltas, no clashing refs detected");
    }

    /**
     * Linear scan of the snapshot. A ref equal to the added one is the ref itself and is skipped.
     * The first existing ref that isAncestorPath relates to the added name, checked in both
     * directions, is returned; null means no clash.
     */
    @Nullable
    private Ref2 findClashingRef(Ref2 added, RefSnapshot refs) {
        for (Ref2 existing : refs.getRefNames()) {
            if (added.equals(existing)) {
                continue;
            }
            if (PathUtils.isAncestorPath(added.getName(), existing.getName(), true) || PathUtils.isAncestorPath(existing.getName(), added.getName(), true)) {
                return existing;
            }
        }
        return null;
    }

    /**
     * Builds one line per clash under a header that says "ref" or "refs" depending on the count. A
     * single clash gives "Unable to create the following ref:" followed by a line such as "
     * refs/heads/a/b: clashes with refs/heads/a".
     */
    private RefClashException clashError(Map<Ref2, Ref2> overlay) {
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("Unable to create the following ").append(overlay.size() == 1 ? "ref:\n" : "refs:\n");
        for (Map.Entry<Ref2, Ref2> entry : overlay.entrySet()) {
            Ref2 addedName = entry.getKey();
            Ref2 existingName = entry.getValue();
            errorMessage.append("  ").append(addedName.getName()).append(": clashes with ").append(existingName.getName()).append("\n");
        }
        return new RefClashException(errorMessage.toString());
    }

    /**
     * Keeps only the records that create a ref and converts each name with mapToGitRef through the
     * location's ref name codec. Updates and deletions are ignored. Pattern errors of the codec
     * are rethrown as TranslatorException.
     */
    @NotNull
    private List<Ref2> collectAddedRefs(@NotNull List<CommitRecord> commits) {
        try {
            try {
                RefNameCodec binding = getOptionsBinding();
                List<Ref2> addedRefs = new ArrayList<Ref2>(commits.size());
                for (CommitRecord commit : commits) {
                    if (commit.isCreation()) {
                        addedRefs.add(mapToGitRef(binding, commit.getRef()));
                    }
                }
                return addedRefs;
            } catch (TranslatorException e) {
                throw TranslatorException.wrap(e);
            } catch (PatternException e) {
                throw TranslatorException.wrap(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs the push policy checks by comparing the refs the SVN side recorded with the Git refs as
     * they would be after the push. Deletions are checked first, then a dry graph translation
     * rejects non-fast-forward updates (unless force push is allowed) and committer violations,
     * then replacements are checked. Each stage runs only when its policy can reject something,
     * and the method returns early once no remaining check can fail.
     */
    private void checkCommitDiffs(@NotNull GitSvnRepository svn, @Nullable List<CommitRecord> commits) throws TranslatorException {
        RepositorySettings licenseConfig = getContext().getLicenseConfig();
        SyncErrorStore committers = getContext().getAuthorsMapping();
        IdentityResolver resolver = getLocation().getCommitterResolver();

        List<CommitHandler> chain = new ArrayList<CommitHandler>();
        // When the location's isCommitterCheckIgnored flag is true, an author mapping validator
        // restricted to mapped identities is added first. The committer limit check is always
        // added, and CompositeCommitHandler.of combines the chain into one handler.
        if (getLocation().isCommitterCheckIgnored()) {
            chain.add(new AuthorMappingValidator(resolver.mappedOnly()));
        }
        chain.add(CommitterLimitCheck.forRepository(getGitDir(), licenseConfig, committers, resolver));
        CommitHandler committerMode = CompositeCommitHandler.of(chain);

        if (getLocation().getDeletionPolicy() == CommitFilter.ACCEPT_ALL && getLocation().getReplacementPolicy() == CommitFilter.ACCEPT_ALL && getLocation().isForcePushAllowed() && committerMode == CommitHandler.NONE) {
            // We don't perform any differential checks, then
            return;
        }

        // currentRefs are the Git refs with the pending commit records applied. oldRefs are the
        // refs as the SVN side last recorded them. The difference between the two is exactly what
        // the push would change.
        RefSnapshot refs = loadRefSnapshot(svn, commits);
        org.tmatesoft.translator.chook.RefMapper svnRefs = new org.tmatesoft.translator.chook.RefMapper(getLocation().getLayout());
        RootRelativeRefResolver translator = new RootRelativeRefResolver(svn, getLocation().getLayout());

        RefIndex currentRefs = buildRefIndex(svn, refs);
        RefIndex oldRefs = svnRefs.createRemote(svn);

        //check that no deletions are performed
        if (getLocation().getDeletionPolicy() != CommitFilter.ACCEPT_ALL) {
            // Deleted entries of the comparison that the deletion policy does not accept. Any such
            // ref aborts with a DELETION rejection that lists all of them together with the
            // layout.
            Set<org.tmatesoft.translator.push.Ref2> prohibitedDeletions = filterDisallowed(RefChanges.compare(oldRefs, currentRefs).getDeleted(), getLocation().getDeletionPolicy());
            if (!prohibitedDeletions.isEmpty()) {
                throw new RejectedRefUpdateException(RejectionKind.DELETION, getLocation().getLayout(), prohibitedDeletions);
            }
            Logger2.getInstance().debug("No branch/tag deletions were detected.");
        }

        if (getLocation().getReplacementPolicy() == CommitFilter.ACCEPT_ALL && getLocation().isForcePushAllowed() && committerMode == CommitHandler.NONE) {
            // We allow anything, no need to look in replacements
            return;
        }

        // The visitor walks the commit graph between the old and current refs without writing
        // anything, since CommitOption.NOOP is passed. No annotators are used.
        GraphTranslator visitor = new GraphTranslator(getGitDir(), svn, committerMode, translator, Collections.<Annotator>emptyList(), currentRefs, oldRefs);
        TranslationResult check;
        try {
            Logger2.getInstance().info("Commit diff check: committers: %s; force push: %s; replacements: %s",
                    (committerMode != CommitHandler.NONE ? "enabled" : "disabled"),
                    (getLocation().isForcePushAllowed() ? "allowed" : "disallowed"),
                    (getLocation().getReplacementPolicy() == CommitFilter.ACCEPT_ALL
                            ? "allowed for any ref"
                            : (getLocation().getReplacementPolicy() == CommitFilter.REJECT_ALL ? "disallowed for all refs" : "disallowed for some refs")
                    ));
            // The push mode decides whether non-fast-forward updates are simply ignored or make
            // translate throw a RejectedUpdateException.
            PushMode nonFfMode = getLocation().isForcePushAllowed()
                    ? PushMode.IGNORE_NON_FAST_FORWARD_UPDATES
                    : PushMode.REJECT_NON_FAST_FORWARD_UPDATES;
            check = visitor.translate(CommitOption.NOOP, nonFfMode);
            Logger2.getInstance().debug("Non-fast-forward were not detected.");
        } catch (RejectedUpdateException e) {
            throw new RejectedUpdatesException(getLocation(), e);
        }

        RefUpdates outcome = check.getRefUpdates();
        // Refs that the dry translation would translate are the replacement candidates. Those the
        // replacement policy does not accept abort with a REPLACEMENT rejection.
        if (getLocation().getReplacementPolicy() != CommitFilter.ACCEPT_ALL) {
            Set<org.tmatesoft.translator.push.Ref2> prohibitedReplacements = filterDisallowed(outcome.getRefsToTranslate(), getLocation().getReplacementPolicy());
            if (!prohibitedReplacements.isEmpty()) {
                throw new RejectedRefUpdateException(RejectionKind.REPLACEMENT, getLocation().getLayout(), prohibitedReplacements);
            }
            Logger2.getInstance().debug("No branch/tag replacements were detected.");
        }
    }

    /**
     * The location's ref update policy as the filter of the push operation (the same refs pass).
     */
    @NotNull
    private static org.tmatesoft.translator.push.CommitFilter toPushFilter(@NotNull final CommitFilter policy) {
        if (policy == CommitFilter.ACCEPT_ALL) {
            return org.tmatesoft.translator.push.CommitFilter.ACCEPT_ALL;
        }
        if (policy == CommitFilter.REJECT_ALL) {
            return org.tmatesoft.translator.push.CommitFilter.REJECT_ALL;
        }
        // Any policy other than the two constants is wrapped: each push-side ref is turned into a
        // RefKey of its name and kind and passed to the original policy. The two constants instead
        // map directly to the push-side constants.
        return new org.tmatesoft.translator.push.CommitFilter() {
            @Override
            public boolean accepts(org.tmatesoft.translator.push.Ref2 ref) {
                return policy.accepts(RefKey.of(ref.getRef(), ref.getKind()));
            }
        };
    }

    /**
     * Returns the refs the policy does not accept, keeping input order. Empty input or ACCEPT_ALL
     * short-circuits to Collections.emptySet(), which is immutable, so callers only read the
     * result.
     */
    @NotNull
    private Set<org.tmatesoft.translator.push.Ref2> filterDisallowed(@NotNull Set<org.tmatesoft.translator.push.Ref2> refs, @NotNull CommitFilter policy) {
        if (refs.isEmpty() || policy == CommitFilter.ACCEPT_ALL) {
            return Collections.emptySet();
        }
        Set<org.tmatesoft.translator.push.Ref2> result = new LinkedHashSet<org.tmatesoft.translator.push.Ref2>();
        for (org.tmatesoft.translator.push.Ref2 change : refs) {
            if (!policy.accepts(RefKey.of(change.getRef(), change.getKind()))) {
                result.add(change);
            }
        }
        return result;
    }

    /**
     * Two-way sync of this location. The Git side (local refs compared with what SVN recorded) and
     * the SVN side (fetched revision compared with the latest) are probed first. Then exactly one
     * of four branches runs: both sides changed, only Git changed, only SVN changed, or nothing
     * changed. A null listener or conflict policy is replaced by its no-op default, and finishSync
     * runs on every path that does not throw.
     */
    public void sync(@NotNull RecoveryMode failMode, RunMode installHooks, boolean rebuild, long targetRevision, @Nullable SvnAuthProvider auth, @Nullable SyncListener listener, @Nullable ConflictPolicy conflictPolicy)
            throws TranslatorException {
        MirrorType mirrorType = getGitConfig().getMirrorType();
        SafeMode failSafeMode = getGitConfig().getFailSafeMode();
        Logger2.getInstance().info("Sync started for git location '%s', mirror mode: %s, recovery mode: %s, fail-safe mode: %s", location.getName(), mirrorType, failMode, failSafeMode);

        if (listener == null) {
            listener = SyncListener.EMPTY_LISTENER;
        }

        if (conflictPolicy == null) {
            conflictPolicy = ConflictPolicy.DEFAULT;
        }

        RefChange refs = getUncommittedState();
        boolean hasUnsyncedGit = refs.isChanged();
        FetchProgress state = checkRemote(auth);
        boolean hasUnsyncedSvn = state.hasUnfetched();
        // Import mode only copies SVN into Git. Any pending Git change therefore makes it fail
        // before either side is touched.
        if (hasUnsyncedGit && installHooks == RunMode.IMPORT) {
            throw ContextException.create("There're new Git commits, not present in SVN repository, can't import.\n" +
                    "If you want continuous synchronization between SVN and Git repositories, use \"subgit install\" command instead.");
        }

        // With both sides changed, canPreventFetchBack first tries to mark SVN revisions that Git
        // itself produced as fetched. If that succeeds, the state is rebuilt with the same latest
        // revision, the newly stored fetched revision and no layout changes, which may leave
        // nothing unfetched.
        if (hasUnsyncedGit && hasUnsyncedSvn && canPreventFetchBack(state.getLast(), false, auth, HookOptions.DEFAULT, conflictPolicy)) {
            state = new FetchProgress(state.getLast(), getLatestSvnRevision(), Collections.<SvnLayoutChange>emptyList());
            hasUnsyncedSvn = state.hasUnfetched();
        }

        // Layout copies found while probing the remote are passed to the revision reporter
        // together with the repository directory.
        List<SvnLayoutChange> unsyncedRevisions = state.getRefs();
        if (!unsyncedRevisions.isEmpty()) {
            String path = getRepositoryFile().getDirectory().getPath();
            getGitConfig().getRevisionReporter().reportUnsyncedRevisions(path, unsyncedRevisions);
        }

        TranslationRelay helper = new TranslationRelay(listener);
        if (hasUnsyncedGit && hasUnsyncedSvn) {
            //both sides are not in sync
            if (failMode == RecoveryMode.FAIL_HARD) {
                throw buildOutOfSyncError(state, refs);
            }
            if (failMode == RecoveryMode.CHECK_FAIL_SAFE_MODE && failSafeMode == SafeMode.GIT_SAFE) {
                throw buildOutOfSyncError(state, refs);
            }
            // Recovery fetches SVN first; the commits reset out of Git refs come back as
            // unprocessed. Each pass pushes them (runAutoSync), probes the remote again and
            // fetches again, for at most MAX_SYNC_PASSES passes. Whatever remains is handled by
            // the final Git-to-SVN push below.
            List<PathConflict> unprocessedCommits = syncUnfetched(Collections.<PathConflict>emptyList(), rebuild, state, targetRevision, auth, helper, conflictPolicy);
            int pass = 0;
            while (pass < MAX_SYNC_PASSES && !unprocessedCommits.isEmpty()) {
                runAutoSync(unprocessedCommits, auth, helper, conflictPolicy);
                unprocessedCommits = syncUnfetched(unprocessedCommits, rebuild, checkRemote(auth), targetRevision, auth, helper, conflictPolicy);
                pass++;
            }
            syncGitToSvnWithProgress(auth, helper, conflictPolicy);
        } else if (hasUnsyncedGit) {
            //local git refs do not match remotes
            if (installHooks == RunMode.INSTALL) {
                // In install mode, refs are first reset to the SVN state except those that are new
                // on the Git side or were moved to commits SVN does not have yet. The kept refs
                // are then pushed.
                syncRefs(auth, helper, conflictPolicy);
            }
            syncGitToSvnWithProgress(auth, helper, conflictPolicy);
        } else if (hasUnsyncedSvn) {
            //pending svn commits
            syncUnfetched(Collections.<PathConflict>emptyList(), rebuild, state, targetRevision, auth, helper, conflictPolicy);
        } else {
            // Even with nothing to do, a start/done pair is emitted so that listeners see a
            // completed SVN-to-Git phase.
            helper.startTranslation(SyncDirection.SVN_TO_GIT);
            helper.doneTranslation(SyncDirection.SVN_TO_GIT);
            Logger2.getInstance().debug("Everything is up-to-date.");
        }

        helper.finishSync();
        Logger2.getInstance().info("Sync complete for git location %s.", getLocation().getName());
    }

    /**
     * Runs one SVN-to-Git fetch phase with callbacks. Non-empty unprocessedCommits reports the
     * phase as conflict resolution for those commits instead of plain translation. rebuild fetches
     * straight up to targetRevision through syncUntil; otherwise preventFetchBack skips revisions
     * Git itself produced. Returns the commits whose refs were reset and still need pushing. On
     * failure the phase is reported as failed and the error is wrapped.
     */
    @NotNull
    private List<PathConflict> syncUnfetched(@NotNull List<PathConflict> unprocessedCommits, boolean rebuild, FetchProgress state, long targetRevision, SvnAuthProvider auth, TranslationRelay callback, ConflictPolicy policy) throws TranslatorException {
        Logger2.getInstance().debug("There are unfetched revisions in Subversion repository.");
        if (!unprocessedCommits.isEmpty()) {
            callback.startConflictResolution(SyncDirection.SVN_TO_GIT, unprocessedCommits);
        } else {
            callback.startTranslation(SyncDirection.SVN_TO_GIT);
        }
        callback.onProgress(state.getFetched(), state.getLast());
        // A sync session exists only for remote mirrors or rebuilds (see createSyncSession).
        // getRevisionCache opens and closes a session of its own just to read the mapping notes.
        SyncSession context = createSyncSession(rebuild, getRevisionCache(auth));
        try {
            List<PathConflict> remainingCommits = rebuild
                    ? syncUntil(targetRevision, auth, callback, policy, context)
                    : preventFetchBack(targetRevision, auth, callback, policy, context);
            if (!unprocessedCommits.isEmpty()) {
                callback.doneConflictResolution(SyncDirection.SVN_TO_GIT, unprocessedCommits);
            } else {
                callback.doneTranslation(SyncDirection.SVN_TO_GIT);
            }
            return remainingCommits;
        } catch (Throwable e) {
            callback.failTranslation(SyncDirection.SVN_TO_GIT, e);
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Returns null for a local mirror that is not rebuilding. Otherwise the session combines the
     * mapping notes, a ref strategy that createRevisionCache builds only on rebuild, and the
     * location's glue-fetch flag.
     */
    @Nullable
    private SyncSession createSyncSession(boolean rebuild, RevisionNoteStore repositoryCache) {
        return !getGitConfig().getMirrorType().isRemote() && !rebuild ? null : RepositorySync.createSyncSession(repositoryCache, createRevisionCache(rebuild), location.isUseGlueFetch());
    }

    /**
     * Pushes Git commits that were taken out of refs during a fetch back to SVN. Remote mirrors
     * get sync options built from the SVN URL with the flag true, whereas syncGitToSvnWithProgress
     * passes false; local mirrors pass null options. The failure is not rethrown: each affected
     * branch's unsynced record is reset, given the failure message and restored from its backup,
     * and sync goes on.
     */
    private void runAutoSync(@NotNull List<PathConflict> unsynced, SvnAuthProvider auth, TranslationRelay callback, ConflictPolicy policy) {
        if (unsynced.isEmpty()) {
            return;
        }
        Logger2.getInstance().info("Trying to automatically sync %s", unsynced);
        long start = System.currentTimeMillis();
        RepositoryLocation svnUrl = getGitConfig().getSvnUrl();
        try {
            callback.startConflictResolution(SyncDirection.GIT_TO_SVN, unsynced);
            TranslationOptions syncOptions;
            if (getGitConfig().getMirrorType().isRemote()) {
                syncOptions = RepositorySync.createSyncOptions(svnUrl, null, true);
            } else {
                syncOptions = null;
            }
            syncWithFallback(auth, callback, policy, syncOptions);
            long elapsed = System.currentTimeMillis() - start;
            Logger2.getInstance().info("Location '%s' %s, automatic sync took %s ms.", getGitDir(), unsynced, elapsed);
            callback.doneConflictResolution(SyncDirection.GIT_TO_SVN, unsynced);
        } catch (Throwable e) {
            // Several commits may belong to one branch. Collecting branch names in a set first
            // makes each branch reset and restored only once.
            Set<String> branches = new HashSet<String>();
            for (PathConflict commit : unsynced) {
                branches.add(commit.getBranch());
            }
            for (String branch : branches) {
                UnsyncedBranch unsyncedBranch = findUnsynced(branch, true);
                if (unsyncedBranch != null) {
                    Logger2.getInstance().error(e, "Failed to automatically sync %s", unsyncedBranch);
                    unsyncedBranch.setFailureMessage(e.getMessage());
                    restoreBackup(unsyncedBranch);
                }
            }
        }
    }

    /**
     * Wraps syncWithFallback in start, done and fail callbacks for the Git-to-SVN direction.
     * Remote mirrors get sync options from the SVN URL, local mirrors null. A failure is reported
     * to the callback before being rethrown wrapped.
     */
    private void syncGitToSvnWithProgress(SvnAuthProvider auth, TranslationRelay callback, ConflictPolicy policy) throws TranslatorException {
        Logger2.getInstance().debug(getLocation().getName() + ": There are unpushed commits or new references.");
        TranslationOptions syncOptions;
        if (getGitConfig().getMirrorType().isRemote()) {
            syncOptions = RepositorySync.createSyncOptions(getGitConfig().getSvnUrl(), null, false);
        } else {
            syncOptions = null;
        }
        callback.startTranslation(SyncDirection.GIT_TO_SVN);
        try {
            syncWithFallback(auth, callback, policy, syncOptions);
            callback.doneTranslation(SyncDirection.GIT_TO_SVN);
        } catch (Throwable e) {
            callback.failTranslation(SyncDirection.GIT_TO_SVN, e);
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Builds the divergence report. The SVN side is named by its URL, or by the repository root
     * when no URL is set, together with its revision lag. The Git side lists every differing ref,
     * sorted by full name. A recovery command closes the message. For example, a lag of 1 prints
     * "1 unsynced revision;", while a lag of 3 prints "3 unsynced revisions;".
     */
    private TranslatorException buildOutOfSyncError(FetchProgress state, RefChange refs) {
        String url;
        if (getGitConfig().getSvnUrl() != null) {
            url = getGitConfig().getSvnUrl().toString();
        } else {
            url = context.getRepositoryRoot().getAbsolutePath();
        }
        StringBuilder message = new StringBuilder();
        message.append("Subversion and Git repositories are out of sync and can not be synchronized:\n");
        message.append("Subversion repository '").append(url).append("' has ");
        long count = state.getLag();
        message.append(count);
        if (count == 1L) {
            message.append(" unsynced revision;\n");
        } else {
            message.append(" unsynced revisions;\n");
        }
        message.append("Git repository '").append(getGitDir()).append("' has ");
        ReferenceDiff unsyncedGitRefs = refs.createMapping();
        int refCount = unsyncedGitRefs.getModifications().size();
        message.append(refCount);
        if (refCount == 1) {
            message.append(" unsynced ref:\n");
        } else {
            message.append(" unsynced refs:\n");
        }
        // Sorting by full ref name makes the report stable whatever order the modification map
        // uses.
        List<RefKey> sorted = new ArrayList<RefKey>(unsyncedGitRefs.getModifications().keySet());
        Collections.sort(sorted, new Comparator<RefKey>() {
            @Override
            public int compare(RefKey o1, RefKey o2) {
                return o1.getName().getName().compareTo(o2.getName().getName());
            }
        });
        for (RefKey branch : sorted) {
            ReferenceModification change = unsyncedGitRefs.getModifications().get(branch);
            if (branch.getName().isBranch()) {
                message.append("  branch '").append(branch.getName().getShortName()).append("' ");
            } else if (branch.getName().isTag()) {
                message.append("  tag '").append(branch.getName().getTagName()).append("' ");
            } else {
                message.append("  ").append(branch).append(" ");
            }
            CommitId oldCommit = change.getOldCommit();
            CommitId newCommit = change.getNewCommit();
            // Commit ids are cut to their first 7 characters. An update prints both ids, a
            // deletion the old one and a creation the new one; a change with both ids null prints
            // only the ref name.
            if (oldCommit != null && newCommit != null) {
                message.append("updated from ").append(oldCommit.toString().substring(0, 7));
                message.append(" to ").append(newCommit.toString().substring(0, 7));
            } else if (oldCommit != null && newCommit == null) {
                message.append("removed from ").append(oldCommit.toString().substring(0, 7));
            } else if (oldCommit == null && newCommit != null) {
                message.append("set to ").append(newCommit.toString().substring(0, 7));
            }
            message.append("\n");
        }
        message.append("\n");
        message.append("To attempt automated recover from the out of sync state, run the following command:\n\n");
        message.append("  subgit install --recover ");
        // The recovery command targets the Git directory for remote mirrors, and the SVN URL or
        // repository path otherwise.
        if (getGitConfig().getMirrorType().isRemote()) {
            message.append(getGitDir());
        } else {
            message.append(url);
        }
        message.append("\n\nIn case there are conflicts that prevent automated recovery,\ninstructions will be provided on how to resolve conflicts manually.");
        return TranslatorException.create(message.toString());
    }

    /**
     * Checks whether the Git commits already translated to SVN, read from the mapping notes, let
     * the fetched revision advance without refetching. Returns false when there are no records at
     * all. Otherwise it delegates to tryPreventFetchBack in non-full mode with the expected
     * revision; on success that call has already stored the new fetched revision.
     */
    public boolean canPreventFetchBack(long revision, boolean rebuildCache, @Nullable SvnAuthProvider authManager, @NotNull HookOptions callback, @NotNull ConflictPolicy conflictPolicy) {
        RepositorySession svn = openSession(callback, authManager != null ? authManager.getTunnelProvider() : null);
        try {
            applyRepositoryConfig(svn, authManager);
            RevisionNoteStore pending = CommitMapping.fromRevision(svn.getContext());
            // Records are read only when mapping notes exist. They are sorted by revision because
            // updateFetchedRevision stops at the first record beyond its target.
            List<MappingRecord> pendingCommits = pending == RevisionNoteStore.NO_NOTES ? Collections.<MappingRecord>emptyList()
                    : sortRecords(((CommitMapping) pending).getRecords());
            if (pendingCommits.size() <= 0) {
                return false;
            }
            return tryPreventFetchBack(svn.getContext(), pendingCommits, rebuildCache, revision, authManager, callback, conflictPolicy);
        } finally {
            svn.close();
        }
    }

    /**
     * Copies the list before sorting so the store's own list keeps its order. The order is
     * ascending by revision, and records with equal revisions keep their relative order because
     * Collections.sort is stable.
     */
    private List<MappingRecord> sortRecords(List<MappingRecord> records) {
        List<MappingRecord> list = new ArrayList<MappingRecord>(records);
        Collections.sort(list, new Comparator<MappingRecord>() {
            @Override
            public int compare(MappingRecord o1, MappingRecord o2) {
                return Long.compare(o1.getRevision(), o2.getRevision());
            }
        });
        return list;
    }

    /**
     * Reads the mapping notes in a short-lived session closed before returning. Credentials are
     * applied to the session only when an auth provider is given.
     */
    private RevisionNoteStore getRevisionCache(@Nullable SvnAuthProvider svnAuth) {
        ISVNTunnelProvider tunnelProvider = svnAuth != null ? svnAuth.getTunnelProvider() : null;
        RepositorySession svn = openSession(HookOptions.DEFAULT, tunnelProvider);
        try {
            if (svnAuth != null) {
                applyRepositoryConfig(svn, svnAuth);
            }
            return CommitMapping.fromRevision(svn.getContext());
        } finally {
            svn.close();
        }
    }

    /**
     * Compares the refs SVN last recorded (the graph RefMapper builds) with the current Git refs
     * mapped through the layout. The unsynced branches stored in the repository are attached to
     * the result. isChanged on the result tells sync whether Git has something to push.
     */
    @NotNull
    public RefChange getUncommittedState() {
        try {
            org.tmatesoft.translator.chook.RepositoryLayout bindingLocation = getLocation().getLayout();
            GraphFactory visitor = new RefMapper(bindingLocation);
            RepositorySession svn = null;
            try {
                svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
                GitSvnRepository git = svn.getContext();
                RefSnapshot refs = loadRefSnapshot(git, null);
                org.tmatesoft.translator.graph.RefSnapshot gitRefs = buildRefSet(git, refs);
                List<UnsyncedBranch> unsyncedBranches = toUnsyncedBranches(refs);
                org.tmatesoft.translator.graph.RefSnapshot svnRefs = visitor.createGraph(git);
                return new RefChange(svnRefs, gitRefs, unsyncedBranches);
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e, "Failed to detect uncommitted modifications at " + getGitDir());
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads the latest fetched revision of the SVN remote, then asks the server for the latest
     * revision relevant to this location. Layout copies seen during that search are collected. The
     * result is built as (latest, fetched, layout changes); library errors are wrapped.
     */
    @NotNull
    public FetchProgress checkRemote(SvnAuthProvider auth) {
        try {
            ArrayList<SvnLayoutChange> unsyncedRevisions = new ArrayList<SvnLayoutChange>();
            RepositorySession svn = null;
            try {
                svn = openSession(HookOptions.DEFAULT, auth != null ? auth.getTunnelProvider() : null);
                applyRepositoryConfig(svn, auth);
                FetchState svnBinding = getSvnRemote(svn);
                Logger2.getInstance().info("Checking remote '%s'.", svnBinding.getRemoteName());
                long lastFetchedRev = svnBinding.getLatestFetchedRevision();
                long latestRev = latestRemoteRevision(svn.getContext(), svnBinding, lastFetchedRev, unsyncedRevisions);
                FetchProgress state = new FetchProgress(latestRev, lastFetchedRev, unsyncedRevisions);
                Logger2.getInstance().info("Revisions: %s", state);
                return state;
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Looks up the remote entry for the SVN location. Without one, the Git repository has no fetch
     * state at all, and an unrecoverable-error exception is thrown.
     */
    @NotNull
    private FetchState getSvnRemote(@NotNull RepositorySession svn) {
        try {
            RemoteInfo svnConfig = svn.getContext().getRemoteConfig().findRemote(Location.SVN);
            if (svnConfig == null) {
                throw TranslatorException.create("Unrecoverable error: git repository '%s' has no subversion remote configuration.", getGitDir());
            }
            return svn.getContext().getRemote(svnConfig);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Resets Git refs to the SVN state and returns the Git commits that were taken out of refs
     * (see syncAllRefs). A callback that is a TranslationObserver also receives the list of
     * unsynced branches.
     */
    @NotNull
    public List<PathConflict> collectUnsynced(@Nullable SvnAuthProvider auth, @NotNull HookOptions callback) {
        try {
            RepositorySession svn = null;
            try {
                svn = openSession(callback, auth != null ? auth.getTunnelProvider() : null);
                applyRepositoryConfig(svn, auth);
                return syncAllRefs(svn.getContext(), callback);
            } catch (Throwable e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds one record per branch ref that the layout maps, each shaped as a creation from the
     * zero id to the ref's current commit, with names converted by mapToRefName.
     */
    @NotNull
    public List<CommitRecord> listSvnRevisions() {
        try {
            RepositorySession svn = null;
            try {
                svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
                return listRefUpdates(svn.getContext(), getLocation().getLayout().buildMapping());
            } catch (Throwable e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only the note-based mapping store installed by openSession supports refreshExpected. It is
     * called at the start of fetch, reset and push; any other commit handler is left alone.
     */
    private void resetCommitNotes(RepositorySession svn) {
        RevisionStore historyReader = svn.getContext().getCommitHandler();
        if (historyReader instanceof NoteMappingStore) {
            ((NoteMappingStore) historyReader).refreshExpected();
        }
    }

    /**
     * Runs one fetch up to revision. The two flags are one-element arrays because the anonymous
     * listener in configureSync can capture only final references and sets them from fetch
     * callbacks. The JGit window cache is tuned before the fetch and reset to defaults in finally.
     * git gc --auto runs only after the session is closed, and only when the fetch asked for it.
     */
    private void syncWithCache(long revision, @Nullable SvnAuthProvider svnAuth, @NotNull HookOptions callback, @NotNull ConflictPolicy conflictPolicy, @Nullable SyncSession context) {
        try {
            boolean[] runGc = new boolean[1];
            runGc[0] = false;
            boolean[] fetched = new boolean[1];
            fetched[0] = false;
            RepositorySession git = null;
            try {
                git = openSession(callback, svnAuth != null ? svnAuth.getTunnelProvider() : null);
                configureWindowCache();
                applyRepositoryConfig(git, svnAuth);
                try {
                    configureSync(git, revision, callback, conflictPolicy, context, runGc, fetched);
                } catch (Throwable e) {
                    Logger2.getInstance().error(e);
                    throw TranslatorException.wrap(e);
                }
            } catch (Throwable e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (git != null) {
                    git.close();
                }
                resetWindowCache();
            }
            if (runGc[0]) {
                runGitGcAuto();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fetches up to revision, then resets refs and collects the Git commits still to push. If the
     * fetch fails, refs are still reset in a fresh session before the original error is rethrown,
     * so a partial fetch does not leave refs half updated.
     */
    @NotNull
    public List<PathConflict> syncUntil(long revision, @Nullable SvnAuthProvider svnAuth, @NotNull HookOptions callback, @NotNull ConflictPolicy conflictPolicy, @Nullable SyncSession context) {
        Collections.emptyList();
        RepositorySession git;
        try {
            syncWithCache(revision, svnAuth, callback, conflictPolicy, context);
            git = null;
        } catch (Throwable e) {
            RepositorySession recoverySession = null;
            try {
                recoverySession = openSession(callback, svnAuth != null ? svnAuth.getTunnelProvider() : null);
                syncAllRefs(recoverySession.getContext(), callback);
            } finally {
                if (recoverySession != null) {
                    recoverySession.close();
                }
            }
            throw e;
        }

        // The fetch closed its own session, so a new one is opened to reset refs against the
        // repository as the fetch left it.
        try {
            git = openSession(callback, svnAuth != null ? svnAuth.getTunnelProvider() : null);
            return syncAllRefs(git.getContext(), callback);
        } finally {
            if (git != null) {
                git.close();
            }
        }
    }

    /**
     * Fetch that skips SVN revisions which are only translations of Git commits already in the
     * repository. The mapping records give the translated revisions. Gaps between them are fetched
     * with syncWithCache, and so are translated revisions that also changed branches in ways the
     * records do not explain; stretches of pure translations are only marked as fetched. Refs are
     * reset at the end, also on failure.
     */
    @NotNull
    public List<PathConflict> preventFetchBack(long revision, @Nullable SvnAuthProvider svnAuth, @NotNull HookOptions callback, @NotNull ConflictPolicy conflictPolicy,
                                                 @Nullable SyncSession context) {
        try {
            RepositorySession git = null;
            Logger2.getInstance().debug("Starting fetch-back preventing procedure.");
            try {
                git = openSession(callback, svnAuth != null ? svnAuth.getTunnelProvider() : null);
                applyRepositoryConfig(git, svnAuth);
                GitSvnRepository ctx = git.getContext();
                RevisionNoteStore pending = CommitMapping.fromRevision(git.getContext());
                List<MappingRecord> pendingCommits = pending == RevisionNoteStore.NO_NOTES ? Collections.<MappingRecord>emptyList()
                        : sortRecords(((CommitMapping) pending).getRecords());
                RemoteInfo binding = ctx.getRemoteConfig().findRemote(Location.SVN);
                // Without an SVN remote there is nothing to fetch or reset, so no commits are
                // returned.
                if (binding == null) {
                    return Collections.emptyList();
                }
                FetchState svnBinding = ctx.getRemote(binding);
                long latestRevision = svnBinding.getLatestFetchedRevision();
                // A negative fetched revision means nothing was fetched yet, and it counts as 0
                // for the range arithmetic below.
                if (latestRevision < 0) {
                    latestRevision = 0;
                }

                // Already at the target revision: a plain fetch, which fetches nothing new and
                // resets refs.
                if (revision == latestRevision) {
                    return syncUntil(revision, svnAuth, callback, conflictPolicy, context);
                }

                Logger2.getInstance().debug("Checking for fetch-back phase prevention feasibility.");
                RevisionRanges unsyncedRevisions = toRevisionRanges(pendingCommits);
                // No translated revisions means there is nothing to skip, so the plain fetch path
                // runs.
                if (unsyncedRevisions.getRanges().size() == 0) {
                    return syncUntil(revision, svnAuth, callback, conflictPolicy, context);
                }

                // A negative target means the latest revision recorded by the fetch state.
                if (revision < 0) {
                    revision = svnBinding.getLatestRevision();
                }
                boolean layoutChanged = false;
                long lastSyncedRevision = SyncHelper.getLastSyncedRevision(ctx, svnBinding);
                if (lastSyncedRevision > 1 && latestRevision < lastSyncedRevision) {
                    // the last synced revision has to be fetched again so that a layout change made there is detected
                    layoutChanged = true;
                }
                // When there are unsynchronized Git changes on the master branch, latest fetched revision may be lower than the first SVN revision that contains Git changes;
                // hence, lastSyncedRevision is used as initial latest fetched revision for correct intersection of unsyncedRevisions and gaps.
                long gapsStart = latestRevision;
                // For example, with fetched revision 0 and last synced revision 50, gapsStart
                // becomes 49, so the gap search below starts at revision 50 instead of 1.
                if (gapsStart <= 0 && lastSyncedRevision > 1) {
                    gapsStart = lastSyncedRevision - 1;
                }
                // Gaps are the revisions between gapsStart + 1 and the target that the translated
                // ranges do not cover, as computed by getGaps.
                RevisionRanges gaps = unsyncedRevisions.getGaps(gapsStart + 1, revision);
                Logger2.getInstance().info("Gaps in translated revisions: %s.", gaps);
                // Long.MAX_VALUE as the count limit makes findChangedRevisions return every
                // translated revision whose branch changes no record explains, not just the first.
                SortedSet<Long> changes = findChangedRevisions(svnBinding, Long.MAX_VALUE, svnAuth, unsyncedRevisions, pendingCommits, callback, conflictPolicy);

                RevisionRanges toSyncRanges;
                // With no such revisions and no layout change, only the gaps are fetched.
                // Otherwise every gap revision, every changed revision and, after a layout change,
                // the last synced revision go into one sorted set, which is regrouped into ranges.
                if (changes.size() == 0 && !layoutChanged) {
                    toSyncRanges = gaps;
                } else {
                    toSyncRanges = new RevisionRanges();
                    SortedSet<Long> revisionsToSync = new TreeSet<Long>();
                    revisionsToSync.addAll(changes);
                    if (layoutChanged) {
                        revisionsToSync.add(lastSyncedRevision);
                    }
                    for (RevisionRange nextRange : gaps.getRanges()) {
                        for (long i = nextRange.getStart(); i <= nextRange.getEnd(); i++) {
                            revisionsToSync.add(i);
                        }
                    }
                    for (Long toSync : revisionsToSync) {
                        toSyncRanges.add(toSync);
                    }
                }

                try {
                    for (RevisionRange toSync : toSyncRanges.getRanges()) {
                        // Before fetching a range, the translated revisions between the current
                        // fetched revision and the range start are only marked as fetched. For
                        // example, fetched 50 and range 53 to 54: the records at 51 and 52 are
                        // stored and fetched becomes 52, then 53 to 54 are fetched and the local
                        // fetched value becomes 54.
                        long previousRevision = toSync.getStart() - 1;
                        if (latestRevision < previousRevision) {
                            updateFetchedRevision(ctx, svnBinding, filterRange(pendingCommits, latestRevision + 1, previousRevision), previousRevision);
                            long skippedUpTo = previousRevision;
                        }
                        //manually ensure git mirror up-to-date to this log entry
                        syncWithCache(toSync.getEnd(), svnAuth, callback, conflictPolicy, context);
                        latestRevision = toSync.getEnd();
                    }
                    // Translated revisions after the last fetched range, up to the target, are
                    // marked as fetched without being fetched.
                    if (latestRevision < revision) {
                        updateFetchedRevision(ctx, svnBinding, filterRange(pendingCommits, latestRevision + 1, revision), revision);
                    }
                } catch (Throwable e) {
                    // Refs are reset even when a range fails, so the repository stays consistent;
                    // the original error then propagates.
                    syncAllRefs(ctx, callback);
                    throw e;
                }
                return syncAllRefs(ctx, callback);
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (git != null) {
                    git.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Keeps records whose revision lies within min and max, both inclusive, in input order. For
     * example, min 51 and max 52 keep the records at 51 and 52 and drop one at 53.
     */
    @Nullable
    private static List<MappingRecord> filterRange(@NotNull List<MappingRecord> pendingCommits, long min, long max) {
        List<MappingRecord> filtered = new ArrayList<MappingRecord>();
        for (MappingRecord record : pendingCommits) {
            if (record.getRevision() >= min && record.getRevision() <= max) {
                filtered.add(record);
            }
        }
        return filtered;
    }

    /**
     * Rolls the mirror back so that the next fetch continues after revision. Credentials are
     * applied to the session before anything is changed. resetReferences rewrites the refs, and
     * replay drops or truncates the commit mapping notes. The outcome is logged with both flags,
     * and library errors are wrapped.
     */
    public void resetTo(long revision, @Nullable SvnAuthProvider auth, boolean replay, boolean resetReferences) {
        try {
            RepositorySession svn = null;
            try {
                svn = openSession(HookOptions.DEFAULT, auth != null ? auth.getTunnelProvider() : null);
                applyRepositoryConfig(svn, auth);
                //erase all replays
                resetCommitNotes(svn);

                GitSvnRepository svncontext = svn.getContext();
                RemoteInfo binding = svncontext.getRemoteConfig().getRemote(Location.SVN);
                FetchState svnBinding = svncontext.getRemote(binding);

                long lastSyncedRevision = SyncHelper.getLastSyncedRevision(svncontext, svnBinding);
                // A full reset happens when revision lies before a last synced revision above 1,
                // or when nothing was synced past r1 and revision is 0 or below. For example, with
                // last synced 100, revision 80 is a full reset and 120 a partial one; with last
                // synced 1, only revision 0 or below is full.
                boolean fullReset = lastSyncedRevision > 1 && revision < lastSyncedRevision
                        || lastSyncedRevision <= 1 && revision <= 0;

                // exclude refs which are not affected by revision change
                Set<BranchBinding> matchingBranches;
                // After a full reset no branch survives. Otherwise only the branches present at
                // revision, as collectDirectoryRefs finds them, keep commits.
                if (fullReset) {
                    matchingBranches = Collections.emptySet();
                } else {
                    matchingBranches = SyncHelper.collectDirectoryRefs(svnBinding, revision, svnBinding.getConfig().getLayout(), ConflictPolicy.DEFAULT);
                }

                // -1 marks nothing as fetched, so the next fetch starts from the beginning.
                if (fullReset) {
                    svnBinding.storeFetchedRevision(-1L);
                } else {
                    svnBinding.storeFetchedRevision(revision);
                }

                if (resetReferences) {
                    BranchInfo service = binding.getLayout();
                    Set<Ref2> touchedRefs = new HashSet<Ref2>();
                    // Only refs that the remote layout maps are touched. Refs of branches absent
                    // at the target revision are deleted together with their local counterpart;
                    // the others move, with their reflog kept, to the commit the branch had at
                    // revision.
                    for (Ref2 ref : (Collection<Ref2>) (Collection) svncontext.listRefs()) {
                        BranchBinding branch = service.findMatching(ref);
                        if (branch == null) {
                            continue;
                        }

                        if (!matchingBranches.contains(branch)) {
                            RefUpdate2.setRef(svncontext, ref);
                            Ref2 counterpart = location.getLayout().mapToLocal(ref);
                            if (counterpart != null) {
                                RefUpdate2.setRef(svncontext, counterpart);
                            }
                            continue;
                        }

                        CommitId commit = svnBinding.getCommitRange(ref).getHashAt(revision);
                        assert commit != null;

                        //reset branches back
                        RefUpdate2.setRefKeepLog(svncontext, ref, commit, true);

                        Ref2 counterpart = location.getLayout().mapToLocal(ref);
                        if (counterpart != null) {
                            RefUpdate2.setRefKeepLog(svncontext, counterpart, commit, true);
                            // Local counterparts moved here are remembered so that the stale-ref
                            // sweep below leaves them in place.
                            touchedRefs.add(counterpart);
                        }
                    }

                    // Any bound local branch not set above is deleted, so no local branch keeps
                    // pointing past the reset point.
                    for (Ref2 refName : SyncHelper.listBranchRefs(svncontext)) {
                        if (!location.getLayout().hasBinding(refName) || touchedRefs.contains(refName)) {
                            continue;
                        }
                        //delete stale reference
                        RefUpdate2.setRef(svncontext, refName);
                    }
                }

                if (replay) {
                    // A full reset deletes the whole mapping notes ref. A partial reset refreshes
                    // the mapping store and truncates it to revision.
                    if (fullReset) {
                        RefUpdate2.setRef(svncontext, NoteMappingStore.MAPPING_REF);
                    } else {
                        RevisionStore mappingStorage = svncontext.getCommitHandler();
                        if (mappingStorage instanceof NoteMappingStore) {
                            ((NoteMappingStore) mappingStorage).refreshExpected();
                            ((NoteMappingStore) mappingStorage).resetToRevision(revision);
                        }
                    }
                }

                Logger2.getInstance().info("Reset to revision %s, resetMetadata=%s resetReferences=%s.", revision, replay, resetReferences);
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the latest SVN revision relevant to this location. With a single location on its SVN
     * path, this is the HEAD revision of the remote root, and 0 when the root cannot be read. With
     * several locations on one path, RevisionFinder searches forward from the fetched revision for
     * the first revision touching this location's layout and reports the copies it passes into
     * unsyncedRevisions.
     */
    private long latestRemoteRevision(GitSvnRepository git, @NotNull FetchState svnBinding, long latestRevision, List<SvnLayoutChange> unsyncedRevisions) {
        try {
            SVNRepository svnRepo = null;
            try {
                // Shared SVN paths make the root's HEAD revision misleading, since other
                // locations' commits also raise it, hence the layout-aware search.
                if (isMultiLocation()) {
                    if (latestRevision <= 0) {
                        latestRevision = 0;
                    }
                    long latestFetchedRev = svnBinding.getLatestRevision();
                    // When the binding's latest revision already equals the fetched one, no search
                    // is needed.
                    if (latestFetchedRev == latestRevision) {
                        return latestFetchedRev;
                    }

                    long lastSyncedRevision = SyncHelper.getLastSyncedRevision(git, svnBinding);
                    if (lastSyncedRevision <= 0) {
                        lastSyncedRevision = 0;
                    }

                    svnRepo = svnBinding.createRepository();
                    // info on the root path at revision -1 asks for HEAD. A null entry makes the
                    // method return 0.
                    SVNDirEntry entry = svnRepo.info("", -1);
                    if (entry == null) {
                        return 0;
                    }
                    // When the fetched revision has not passed the last synced one, the plain HEAD
                    // revision is returned without searching.
                    if (latestRevision <= lastSyncedRevision) {
                        return entry.getRevision();
                    }
                    //only fetch revisions that matter
                    final List<SvnLayoutChange> collected = unsyncedRevisions;
                    // The search starts just after the fetched revision and is bounded by the
                    // binding's latest revision. Its batches have the location's log window size.
                    return RevisionFinder.findMatchingRevision(git.getRefMapper(),
                            svnBinding.getUrl(),
                            latestRevision,
                            latestRevision + 1,
                            latestFetchedRev,
                            svnBinding.resolveRootUrl(true, true),
                            lastSyncedRevision,
                            latestFetchedRev,
                            svnBinding.getConfig().getLayout(),
                            new CopyListener() {
                                @Override
                                public void onCopy(@NotNull String targetNodePath, long targetRevision, @NotNull String sourcePath, long sourceRevision) {
                                    collected.add(new SvnLayoutChange(targetNodePath, targetRevision, sourcePath, sourceRevision));
                                }
                            },
                            location.getLogWindowSize()
                    );
                }
                svnRepo = svnBinding.createRepository();
                SVNDirEntry entry = svnRepo.info("", -1);
                if (entry == null) {
                    return 0;
                }
                return entry.getRevision();
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svnRepo != null) {
                    svnRepo.closeSession();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Normalizes each location's SVN path and reports whether two of them coincide. Null and "."
     * become "", and one leading and one trailing slash are dropped. For example "/trunk/" and
     * "trunk" match, and so do null and ".". With one location or none the answer is false.
     */
    private static boolean hasDuplicatePaths(SvnGitSettings config) {
        Set<LocationOptions> locations = config.getRepositories();
        if (locations.size() <= 1) {
            return false;
        }
        Set<String> knownPaths = new HashSet<String>();
        for (LocationOptions location : locations) {
            String defined = location.getSvnPath();
            if (defined == null) {
                defined = "";
            }
            if (defined.startsWith("/")) {
                defined = defined.substring("/".length());
            }
            if (defined.endsWith("/")) {
                defined = defined.substring(0, defined.length() - 1);
            }
            if (".".equals(defined)) {
                defined = "";
            }

            if (knownPaths.contains(defined)) {
                return true;
            }
            knownPaths.add(defined);
        }
        return false;
    }

    @Nullable
    private SVNDirEntry findExistingEntry(@NotNull SVNRepository repo, @NotNull String relativePath) throws SVNException {
        int segments = PathUtils.countSegments(relativePath);
        for (int i = 0; i <= segments; i++) {
            SVNDirEntry entry = repo.info(relativePath, -1);
            if (entry != null) {
                return entry;
            }
            relativePath = PathUtils.getParent(relativePath);
            if ("".equals(relativePath)) {
                //repository root will always exist
                return repo.info("", -1);
            }
        }
        return null;
    }

    /**
     * Author resolver used for fetching: the explicit override if set, else the location's authors
     * resolver. When the location has a time zone, the resolver is wrapped to apply it. May return
     * null when neither resolver exists.
     */
    public IdentityResolver resolveConfig() {
        String timeZone = location.getTimeZone();
        IdentityResolver resolver = getIdentityResolver() == null ? location.getAuthorsResolver() : getIdentityResolver();
        if (resolver != null && timeZone != null) {
            return new org.tmatesoft.translator.repository.TimeZoneIdentFactory(resolver, timeZone);
        }
        return resolver;
    }

    /**
     * Configures the fetch editor for the SVN remote and runs it up to revision. Settings come
     * from the location (branch filter, batch size, gc threshold, message template) and from the
     * optional sync session (ref strategy, glue fetch, attempts, ignore rules). Cancellation
     * propagates unchanged; any other fetch error is wrapped with advice to run the verify
     * command.
     */
    private void configureSync(@NotNull RepositorySession git, long revision, @NotNull HookOptions callback, @NotNull ConflictPolicy conflictPolicy,
                               @Nullable SyncSession context, final boolean[] runGc, final boolean[] fetched) {
        try {
            resetCommitNotes(git);
            RepositoryFetcher bridge = git.createExportEditor(Location.SVN);
            RefStrategy refStrategy;
            // A ref strategy from the sync session wins over a new one. Attempts default to 1 with
            // no session.
            if (context != null && context.getRefStrategy() != null) {
                refStrategy = context.getRefStrategy();
            } else {
                refStrategy = RefUpdater.createRefLockFactory(getGitDir(), getSettings(), getLocation().isCleanStaleRefLocks());
            }
            // Without a session, or with a session lacking a strategy, the ref lock factory
            // honours the location's stale lock cleanup flag.
            bridge.setRefStrategy(refStrategy);
            bridge.setDeleted(false);
            bridge.setGlueFeature(context != null ? context.isUseGlueFetch() : false);
            bridge.setLocalBranchToCheckout((Ref2) null);
            bridge.setBranchBindingToCheckout((BranchBinding) null);
            // The target revision bounds how far this run fetches; preventFetchBack relies on this
            // to fetch range by range.
            bridge.setTargetRevision(revision);
            bridge.setIdentityResolver(resolveConfig());
            bridge.setBranchFilter(location.getLayout().createAtticRefFactory());
            // Verbose settings use the library's verbose logger; otherwise DEFAULT_CALLBACK sends
            // fetch messages to debug.
            bridge.setLogger(config.isVerbose() ? FetchLogger.VERBOSE : DEFAULT_CALLBACK);
            bridge.setRetryPolicy(RetryPolicy.withAttempts(context == null ? 1 : context.getAttempts()));
            bridge.setFetchTags(true);
            bridge.setBatchSize(location.getLogWindowSize());
            bridge.setSendCopyFroms(!location.isFetchEmptyCommits());
            // The listener writes into the caller's one-element arrays. syncWithCache reads runGc
            // only after this method and the session have finished.
            bridge.setListener(new RepositoryFetcher.FetchListener() {
                @Override
                public void onGcRequired() {
                    runGc[0] = true;
                }

                @Override
                public void onFetched() {
                    fetched[0] = true;
                }
            });
            bridge.setSkipUuidCheck(false);
            bridge.setTargetMinimalRevision(git.getContext().getMetadata().getMinimalRevision(Location.SVN));
            bridge.setGitSvnCompatibleParentSearching(true);
            bridge.setUseLastModifiedRevision(true);
            bridge.setPathTracker(new org.tmatesoft.translator.chook.GcRunner(GcCommand.AUTO_GC, new ThresholdGcPolicy(location.getGcThreshold())));
            if (context != null) {
                bridge.setIgnoreRules(context.getCache());
            }
            // With a message template, each fetched commit message is rebuilt from tokens. Author,
            // committer, date, original message, branch path and SVN author are always set; the
            // revision only when it is not negative.
            final CommitMessageTemplate messageTemplate = location.getCommitMessageTemplate();
            if (messageTemplate != null) {
                bridge.setFetchOptions(new CommitMessageRewriter() {
                    @Override
                    public String rewriteCommitMessage(PersonIdent author, PersonIdent committer, String svnAuthor, String branchPath, long revision, String message) {
                        Map<Object, String> tokens = new HashMap<Object, String>();
                        tokens.put(CommitMessageTemplate.AUTHOR_KEY, CommitInfo.formatIdent(author));
                        tokens.put(CommitMessageTemplate.COMMITTER_KEY, CommitInfo.formatIdent(committer));
                        tokens.put(CommitMessageTemplate.DATE_KEY, CommitInfo.formatDate(author));
                        tokens.put(CommitMessageTemplate.MESSAGE_KEY, message);
                        tokens.put(CommitMessageTemplate.BRANCH_KEY, branchPath);
                        tokens.put(CommitMessageTemplate.SVN_USER_KEY, svnAuthor);
                        // A negative revision leaves the revision token unset rather than putting
                        // "-1" into the message.
                        if (revision >= 0) {
                            tokens.put(CommitMessageTemplate.REVISION_KEY, String.valueOf(revision));
                        }
                        return messageTemplate.format(tokens);
                    }
                });
            }
            try {
                bridge.finish(createTranslationHandler(callback, conflictPolicy));
                return;
            } catch (GitKitException2 e) {
                // Cancellation keeps its own type, so callers can tell a user cancel from a
                // failure. Every other library error gets the verify hint, with the repository
                // root quoted as a command-line argument.
                if (e instanceof CancelledException) {
                    throw e;
                }
                throw TranslatorException.wrap(e, "Possible repository consistency problem: %s\n" +
                        "Run\n" +
                        "  %s verify %s\n" +
                        "to check it for consistency.", e.getMessage(), Version.getInstance().getScriptName(), CommandLineParser.quoteArgument(getContext().getRepositoryRoot().getAbsolutePath(), false));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fetch callback that ignores range and entry notifications and only forwards cancellation
     * checks to the conflict policy.
     */
    private CommitOption createTranslationHandler(@Nullable HookOptions hookOptions, @NotNull final ConflictPolicy conflictPolicy) {
        return new CommitOption() {
            @Override
            public void onRange(long start, long end) {
            }

            @Override
            public void onEntry(long revision, String path, boolean added, NotificationMessage notificationMessage, long evalPeg) {
            }

            @Override
            public void checkCancelled() {
                conflictPolicy.checkCancelled();
            }
        };
    }

    /**
     * Brings Git refs back to the SVN state while saving Git-only work. Each pass runs a dry push
     * that detects non-fast-forward updates between the mapped Git refs and the SVN-side refs.
     * Commits the push would translate form an unsynced branch, which is backed up. Refs are then
     * reset, except the refs of unsynced commits not flagged by the dry push. Returns every
     * unsynced commit found over all passes.
     */
    @NotNull
    private List<PathConflict> syncAllRefs(@NotNull GitSvnRepository svn, HookOptions callback) {
        try {
            Set<PathConflict> unsyncedCommits = new LinkedHashSet<PathConflict>();
            RefMapper svnRefs = new RefMapper(getLocation().getLayout());
            org.tmatesoft.translator.graph.PushedCommitResolver branchRemote = new org.tmatesoft.translator.graph.PushedCommitResolver(svn, getLocation().getLayout());

            RefSnapshot refs = loadRefSnapshot(svn, Collections.<CommitRecord>emptyList());
            List<UnsyncedBranch> unsyncedBranches = toUnsyncedBranches(refs);
            // The observer needs the unsynced branches as they were before this reset starts
            // changing refs.
            if (callback instanceof TranslationObserver) {
                ((TranslationObserver) callback).setUnsyncedBranches(unsyncedBranches);
            }

            RefSnapshot currentRefs = refs;
            List<UnsyncedBranch> currentBranches = unsyncedBranches;
            Map<Ref2, RefUpdateResult> resolutions = Collections.emptyMap();
            // Pass 0 retries after any lock failure. From pass 1 on, with stale lock cleanup on,
            // only lock failures on refs the layout does not exclude still count; any remaining
            // failure throws, otherwise refs are reloaded and the loop goes on. Failures left
            // after the last pass throw as well.
            for (int i = 0; i < MAX_SYNC_PASSES; i++) {
                org.tmatesoft.translator.graph.RefSnapshot outgoingRefs = buildRefSet(svn, currentRefs);
                PushResult report = new PushProcessor(svn, branchRemote, Collections.<Matcher2>emptyList(), outgoingRefs, svnRefs.createGraph(svn))
                        .push(CommitOption.NOOP, PushMode.DETECT_NON_FAST_FORWARD_UPDATES);
                TranslationPlan resolution = report.getPlan();
                Set<Ref2> nonFfRefs = refNamesOf(report.getRejectedNodes());
                Set<Ref2> replacementRefs = refsOf(resolution);
                UnsyncedBranch incoming;
                // Only a plan with pending nodes yields an unsynced branch. Its commits are backed
                // up before any ref is reset, so no Git work is lost.
                if (resolution.hasPendingNodes()) {
                    incoming = UnsyncedBranch.fromOutcome(resolution, currentBranches, getLocation());
                } else {
                    incoming = null;
                }
                if (incoming != null) {
                    createBackup(incoming);
                    unsyncedCommits.addAll(incoming.getCommits());
                }

                // filterRefs keeps untouched the refs of unsynced commits that were neither
                // rejected as non-fast-forward nor part of the plan's refs to push. Those two
                // groups are reset like every other mapped ref.
                resolutions = restoreRefs(svn, currentRefs, filterRefs(unsyncedCommits, nonFfRefs, replacementRefs), callback);
                if (resolutions.isEmpty()) {
                    break;
                }
                if (i >= 1) {
                    if (getLocation().isCleanStaleRefLocks()) {
                        resolutions = filterFailed(svn, resolutions);
                    }
                    if (!resolutions.isEmpty()) {
                        throw RefUpdater.newRefsException(resolutions, getGitDir());
                    }
                }
                // The snapshot and unsynced branches are reloaded, so the next pass sees the refs
                // that this pass changed.
                currentRefs = loadRefSnapshot(svn, Collections.<CommitRecord>emptyList());
                currentBranches = toUnsyncedBranches(currentRefs);
            }

            if (!resolutions.isEmpty()) {
                throw RefUpdater.newRefsException(resolutions, getGitDir());
            }

            return new ArrayList<PathConflict>(unsyncedCommits);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Session wrapper around syncRefsAndCommit with credentials applied. The session itself uses
     * the default hook options, while the given callback receives progress.
     */
    private void syncRefs(@Nullable SvnAuthProvider auth, @NotNull HookOptions callback, @NotNull ConflictPolicy conflictPolicy) {
        try {
            RepositorySession svn = null;
            try {
                svn = openSession(HookOptions.DEFAULT, auth != null ? auth.getTunnelProvider() : null);
                applyRepositoryConfig(svn, auth);
                syncRefsAndCommit(svn.getContext(), callback, conflictPolicy);
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Resets refs to the SVN state but keeps, for the push that follows, refs that are new on the
     * Git side or were moved to a commit SVN does not know. The retry rules for lock failures are
     * the same as in syncAllRefs.
     */
    private void syncRefsAndCommit(@NotNull GitSvnRepository svn, @NotNull HookOptions callback, @NotNull ConflictPolicy conflictPolicy) throws TranslatorException {
        RefMapper svnRefs = new RefMapper(getLocation().getLayout());
        org.tmatesoft.translator.graph.PushedCommitResolver branchRemote = new org.tmatesoft.translator.graph.PushedCommitResolver(svn, getLocation().getLayout());

        RefSnapshot refs = loadRefSnapshot(svn, Collections.<CommitRecord>emptyList());

        Map<Ref2, RefUpdateResult> resolutions = Collections.emptyMap();
        for (int i = 0; i < MAX_SYNC_PASSES; i++) {
            org.tmatesoft.translator.graph.RefSnapshot outgoingRefs = buildRefSet(svn, refs);
            ReferenceDiff checkRefs = ReferenceDiff.compare(svnRefs.createGraph(svn), outgoingRefs);
            Set<Ref2> refsToUpdate = new LinkedHashSet<Ref2>();
            for (Map.Entry<RefKey, ReferenceModification> entry : checkRefs.getModifications().entrySet()) {
                RefKey ref = entry.getKey();
                ReferenceModification details = entry.getValue();
                // A ref that exists only on the Git side is always kept for pushing.
                if (details.isAdded()) {
                    refsToUpdate.add(ref.getName());
                    continue;
                }
                // Deletions, unmoved refs and moves to commits that branchRemote already resolves
                // are reset. Only moves to commits it cannot resolve are kept.
                if (details.isDeleted() || !details.isMoved() || branchRemote.resolve(details.getNewCommit()) != null) {
                    continue;
                }
                refsToUpdate.add(ref.getName());
            }

            // restoreRefs takes the snapshot values as expected old values, so the snapshot is
            // reloaded after every pass that changed refs.
            resolutions = restoreRefs(svn, refs, refsToUpdate, callback);
            if (resolutions.isEmpty()) {
                break;
            }
            if (i >= 1) {
                if (getLocation().isCleanStaleRefLocks()) {
                    resolutions = filterFailed(svn, resolutions);
                }
                if (!resolutions.isEmpty()) {
                    throw RefUpdater.newRefsException(resolutions, getGitDir());
                }
            }
            refs = loadRefSnapshot(svn, Collections.<CommitRecord>emptyList());
        }

        if (!resolutions.isEmpty()) {
            throw RefUpdater.newRefsException(resolutions, getGitDir());
        }
    }

    private static Set<Ref2> refNames(Set<RefKey> mappedIncomingNoFf) {
        Set<Ref2> refNames = new LinkedHashSet<Ref2>(mappedIncomingNoFf.size());
        for (RefKey ref : mappedIncomingNoFf) {
            refNames.add(ref.getName());
        }
        return refNames;
    }

    /**
     * Keeps only lock failures on refs the workspace layout does not exclude. Other outcomes and
     * excluded refs are dropped, so they no longer block the pass.
     */
    private Map<Ref2, RefUpdateResult> filterFailed(GitSvnRepository svn, Map<Ref2, RefUpdateResult> original) {
        Map<Ref2, RefUpdateResult> filtered = new LinkedHashMap<Ref2, RefUpdateResult>();
        for (Map.Entry<Ref2, RefUpdateResult> entry : original.entrySet()) {
            Ref2 svnRef = entry.getKey();
            RefUpdateResult details = entry.getValue();
            if (!details.isLockFailure() || getSettings().isExcluded(svnRef)) {
                continue;
            }
            filtered.put(svnRef, details);
        }
        return filtered;
    }

    /**
     * Ref names in the records are converted with mapToRefName through the repository's codec; the
     * new id is what the ref currently resolves to.
     */
    @NotNull
    private List<CommitRecord> listRefUpdates(@NotNull GitSvnRepository svn, @NotNull BranchInfo layout) {
        List<CommitRecord> commits = new ArrayList<CommitRecord>();
        Collection<Ref2> branches = SyncHelper.listBranchRefs(svn);
        RefNameCodec binding = svn.getUrlProviderChecked();
        for (Ref2 ref : branches) {
            if (layout.findMatching(ref) != null) {
                commits.add(new CommitRecord(mapToRefName(binding, ref), CommitId.zero(), svn.resolve(ref)));
            }
        }
        return commits;
    }

    /**
     * Splits the refs of unsynced commits into three groups. Refs rejected as non-fast-forward and
     * refs that would replace SVN branches are logged and left out, so the caller resets them. The
     * rest are returned to be kept untouched. Null input gives an empty set.
     */
    @NotNull
    private Set<Ref2> filterRefs(@Nullable Set<PathConflict> incoming,
                                   @NotNull Set<Ref2> incomingNoFfs,
                                   @NotNull Set<Ref2> mappedIncomingNoFfs) {
        try {
            if (incoming == null) {
                return Collections.emptySet();
            }

            RefNameCodec binding = getOptionsBinding();
            Set<Ref2> result = new LinkedHashSet<Ref2>();
            Set<Ref2> noFfResets = new LinkedHashSet<Ref2>();
            Set<Ref2> replacementResets = new LinkedHashSet<Ref2>();
            for (PathConflict commit : incoming) {
                Ref2 svnRef;
                try {
                    svnRef = mapToGitRef(binding, commit.getOriginalRef());
                } catch (PatternException e) {
                    throw TranslatorException.wrap(e);
                }
                if (incomingNoFfs.contains(svnRef)) {
                    noFfResets.add(svnRef);
                    continue;
                }
                if (mappedIncomingNoFfs.contains(svnRef)) {
                    replacementResets.add(svnRef);
                    continue;
                }
                result.add(svnRef);
            }
            if (!noFfResets.isEmpty()) {
                Logger2.getInstance().info("Reset the following refs because they were non-fast-forward updated: %s", noFfResets);
            }
            if (!replacementResets.isEmpty()) {
                Logger2.getInstance().info("Reset the following refs because they lead to branch replacements in SVN repository: %s", replacementResets);
            }
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Null means the dry push produced no rejection set at all. That is treated as an internal
     * error rather than as "nothing rejected".
     */
    private Set<Ref2> refNamesOf(Set<RefKey> incomingNoFfs) throws TranslatorException {
        if (incomingNoFfs == null) {
            throw TranslatorException.create("Internal error: failed to detect non-fast-forward updates");
        }

        Set<Ref2> refs = new LinkedHashSet<Ref2>();
        for (RefKey change : incomingNoFfs) {
            refs.add(change.getName());
        }
        return refs;
    }

    /**
     * Names of the refs the plan would push; syncAllRefs treats them as branch replacements.
     */
    private Set<Ref2> refsOf(TranslationPlan outcome) {
        Set<Ref2> refs = new LinkedHashSet<Ref2>();
        for (RefKey change : outcome.getRefsToPush()) {
            refs.add(change.getName());
        }
        return refs;
    }

    /**
     * Walks every branch ref. A ref that the layout maps to a local ref gets that local ref set to
     * its own commit. A bound local branch whose remote ref is missing is deleted, after HEAD is
     * moved off it. Refs in keepRefsUntouched are skipped. Lock failures are returned for the
     * caller to retry, while other errors are collected and thrown together after the walk.
     */
    @NotNull
    private Map<Ref2, RefUpdateResult> restoreRefs(@NotNull GitSvnRepository io, @NotNull RefSnapshot snapshot, Set<Ref2> keepRefsUntouched, HookOptions options) {
        try {
            if (keepRefsUntouched == null) {
                keepRefsUntouched = Collections.emptySet();
            }
            if (keepRefsUntouched.isEmpty()) {
                Logger2.getInstance().debug("Restoring refs to reflect SVN state.");
            } else {
                Logger2.getInstance().info("Restoring refs to reflect SVN state; keeping following refs untouched for further sync: %s", keepRefsUntouched);
            }
            Map<Ref2, Throwable> failures = new LinkedHashMap<Ref2, Throwable>();
            Map<Ref2, RefUpdateResult> collisions = new LinkedHashMap<Ref2, RefUpdateResult>();

            org.tmatesoft.translator.chook.RepositoryLayout layout = location.getLayout();
            // HEAD is read once before the loop so that unlinkHead can tell whether the branch
            // being deleted is the one HEAD follows.
            Ref head = getHeadRef(io.getRepository());
            // Callback options that also track progress are told about every ref that actually
            // changed; others get the default observer.
            ProgressObserver progressObserver;
            if (options instanceof ProgressObserver) {
                progressObserver = (ProgressObserver) options;
            } else {
                progressObserver = ProgressObserver.DEFAULT;
            }
            getOptionsBinding();

            for (Ref2 gitBranch : SyncHelper.listBranchRefs(io)) {
                Ref2 svnRef = layout.mapToLocal(gitBranch);
                // The local counterpart moves to this ref's commit unless it is kept for a later
                // push.
                if (svnRef != null && !keepRefsUntouched.contains(svnRef)) {
                    try {
                        if (false) {
                            throw (TranslatorException) null;
                        }
                        // The snapshot value of the local ref, or the zero id when it was absent,
                        // is passed as the expected old value of the update.
                        RefUpdateResult result = prepareRefUpdate(io, svnRef, gitBranch, refValueOrEmpty(snapshot, svnRef));
                        if (result.isLockFailure()) {
                            collisions.put(result.getRef().getRef(), result);
                        } else if (!result.getRef().isUnchanged()) {
                            progressObserver.onCommitRecord((CommitRecord) result.getRef());
                        }
                    } catch (TranslatorException caught) {
                        Logger2.getInstance().error(caught);
                        failures.put(svnRef, caught);
                    }
                }

                // A local branch whose SVN counterpart is gone is deleted, unless it is kept for a
                // later push.
                if (layout.hasBinding(gitBranch) && !keepRefsUntouched.contains(gitBranch)) {
                    Ref2 svnBranch = layout.mapToRemote(gitBranch);
                    if (svnBranch != null && !refExists(io, svnBranch)) {
                        try {
                            // HEAD must not follow the branch while it is deleted, so it is moved
                            // to another branch or detached first.
                            unlinkHead(io, gitBranch, head);
                            RefUpdateResult result = buildRefUpdate(io, gitBranch, (CommitId) null, refValueOrEmpty(snapshot, gitBranch));
                            if (result.isLockFailure()) {
                                collisions.put(result.getRef().getRef(), result);
                                continue;
                            }
                            if (!result.getRef().isUnchanged()) {
                                progressObserver.onCommitRecord((CommitRecord) result.getRef());
                            }
                        } catch (GitKitException2 e) {
                            Logger2.getInstance().error(e);
                            failures.put(gitBranch, e);
                        }
                    }
                }
            }

            // Errors are thrown only after every ref was tried, so one failing ref does not stop
            // the others from being reset.
            if (!failures.isEmpty()) {
                throw aggregateErrors(failures);
            }

            if (collisions.isEmpty()) {
                Logger2.getInstance().debug("Refs were successfully updated");
            } else {
                Logger2.getInstance().info("Failed to update some refs due to lock failure: %s", collisions.values());
            }
            return collisions;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The zero id stands for "ref absent" when used as an expected old value.
     */
    @NotNull
    private static CommitId refValueOrEmpty(@NotNull RefSnapshot snapshot, @NotNull Ref2 ref) {
        CommitId commit = snapshot.getTarget(ref);
        if (commit == null) {
            return CommitId.zero();
        }
        return commit;
    }

    /**
     * Looks up the unsynced branch with exactly this name among those stored in the repository.
     * With reset, the branch's stored record is reset through the unsynced notes storage, which is
     * itself reset in finally. Returns null when no branch has that name.
     */
    @Nullable
    public UnsyncedBranch findUnsynced(@NotNull String branchName, boolean reset) {
        RepositorySession svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
        UnsyncedBranch unsynced = null;
        try {
            List<UnsyncedBranch> branches = toUnsyncedBranches(RefSnapshot.snapshot(svn.getContext(), null));
            for (UnsyncedBranch branch : branches) {
                if (branchName.equals(branch.getName())) {
                    unsynced = branch;
                    break;
                }
            }
            if (unsynced != null && reset) {
                RefStorage lock = RefStorage.open(svn.getContext(), UNSYNCED_REF);
                try {
                    unsynced.reset(lock);
                } finally {
                    lock.reset();
                }
            }
        } finally {
            svn.close();
        }
        return unsynced;
    }

    /**
     * Only refs under the unsynced prefix are read, and they are grouped into branches as in
     * toUnsyncedBranches.
     */
    public List<UnsyncedBranch> listUnsyncedRefs() {
        RepositorySession svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
        try {
            return toUnsyncedBranches(RefSnapshot.snapshotWithPrefix(svn.getContext(), "refs/subgit/unsynced/", null));
        } finally {
            svn.close();
        }
    }

    /**
     * Groups refs by the branch name PathConflict derives from their codec-mapped name. Refs
     * without such a branch name are ignored. Refs that do not peel to a commit are logged and
     * skipped, but their group is still created and can stay empty. The result is sorted by name
     * and cannot be modified.
     */
    private List<UnsyncedBranch> toUnsyncedBranches(RefSnapshot refs) {
        try {
            RefNameCodec binding = getOptionsBinding();
            Map<String, List<PathConflict>> branches = new LinkedHashMap<String, List<PathConflict>>();
            try {
                for (Ref2 ref : refs.getRefNames()) {
                    String branchName = PathConflict.branchNameOf(mapToRefName(binding, ref));
                    if (branchName == null) {
                        continue;
                    }
                    List<PathConflict> unsyncedCommits = branches.get(branchName);
                    if (unsyncedCommits == null) {
                        unsyncedCommits = new ArrayList<PathConflict>();
                        branches.put(branchName, unsyncedCommits);
                    }
                    CommitId commit = refs.getPeeledTarget(ref);
                    // The group was created before this check, so a branch made only of unreadable
                    // refs still appears with no commits.
                    if (commit == null) {
                        Logger2.getInstance().info("Skipping unsynced commit: %s", ref);
                        continue;
                    }
                    PathConflict unsyncedCommit = PathConflict.of(mapToRefName(binding, ref), commit);
                    if (unsyncedCommit != null) {
                        unsyncedCommits.add(unsyncedCommit);
                    }
                }
            } catch (PatternException e) {
                throw TranslatorException.wrap(e);
            }
            List<UnsyncedBranch> unsyncedBranches = new ArrayList<UnsyncedBranch>(branches.size());
            for (Map.Entry<String, List<PathConflict>> entry : branches.entrySet()) {
                unsyncedBranches.add(new UnsyncedBranch(entry.getKey(), entry.getValue()));
            }
            Collections.sort(unsyncedBranches, UnsyncedBranch.BY_NAME);
            return Collections.unmodifiableList(unsyncedBranches);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes the branch's unsynced record first, then, for each commit, a backup ref pointing at
     * it with a reflog entry signed by the product identity. Returns the same branch for chaining.
     */
    @NotNull
    public UnsyncedBranch createBackup(@NotNull UnsyncedBranch branch) {
        try {
            RefNameCodec binding = getOptionsBinding();
            long time = SystemReader.getInstance().getCurrentTime();
            int tz = SystemReader.getInstance().getTimezone(time);
            PersonIdent ident = new PersonIdent(PRODUCT_NAME, "support@vendor.example", time, tz);

            Logger2.getInstance().info("Creating backup for %s", branch.getDisplayName());
            writeBackup(branch, ident);
            RepositorySession svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
            try {
                for (PathConflict commit : branch.getCommits()) {
                    CommitId resultCommit = RefUpdate2.setRefWithLog(svn.getContext(),
                            mapToGitRef(binding, commit.getBackupRef()),
                            commit.getCommit(),
                            true,
                            ident, "Unsynced changes detected '" + commit.getBackupRef() + "'");
                    // A resulting commit other than the intended one means the ref moved at the
                    // same time. This is only logged; the backup is not retried.
                    if (resultCommit != null && !resultCommit.equals(commit.getCommit())) {
                        Logger2.getInstance().info("Possible race condition: ref %s unexpectedly refers to %s", commit.getOriginalRef(), resultCommit);
                    }
                }
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                svn.close();
            }
            return branch;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Counterpart of createBackup: restores the branch from its stored record under the unsynced
     * notes storage. The storage reset and session close happen even when the restore fails.
     */
    @NotNull
    public UnsyncedBranch restoreBackup(@NotNull UnsyncedBranch branch) {
        long time = SystemReader.getInstance().getCurrentTime();
        int tz = SystemReader.getInstance().getTimezone(time);
        PersonIdent ident = new PersonIdent(PRODUCT_NAME, "support@vendor.example", time, tz);
        RepositorySession svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
        RefStorage preLock = null;
        try {
            preLock = RefStorage.open(svn.getContext(), UNSYNCED_REF);
            branch.restore(preLock, ident);
        } finally {
            if (preLock != null) {
                preLock.reset();
            }
            svn.close();
        }
        return branch;
    }

    /**
     * Stores the branch's record under the unsynced notes storage, signed by ident. Storage and
     * session are released even when the write fails.
     */
    private void writeBackup(UnsyncedBranch branch, PersonIdent ident) {
        RepositorySession svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
        RefStorage preLock = null;
        try {
            preLock = RefStorage.open(svn.getContext(), UNSYNCED_REF);
            branch.backup(preLock, ident);
        } finally {
            if (preLock != null) {
                preLock.reset();
            }
            svn.close();
        }
    }

    /**
     * Turns an unsynced branch into push records. The old id is the current value of the original
     * ref, and the new id is the unsynced commit. Returns an unmodifiable list in commit order.
     */
    public List<CommitRecord> toRefUpdates(@NotNull UnsyncedBranch branch) {
        try {
            List<CommitRecord> updates = new ArrayList<CommitRecord>();
            RepositorySession svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
            try {
                RefNameCodec binding = svn.getContext().getUrlProviderChecked();
                for (PathConflict commit : branch.getCommits()) {
                    Ref2 gitRef = mapToGitRef(binding, commit.getOriginalRef());
                    CommitId oldCommit = svn.getContext().findCommitIdOrNull(gitRef);
                    // A missing ref gives the zero old id, which makes the record a creation.
                    if (oldCommit == null) {
                        oldCommit = CommitId.zero();
                    }
                    updates.add(new CommitRecord(mapToRefName(binding, gitRef), oldCommit, commit.getCommit()));
                }
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                svn.close();
            }
            return Collections.unmodifiableList(updates);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sets ref to the commit of mappedRef. When ref already holds that commit, a no-change result
     * is returned without writing. Otherwise a guarded update with mappedCommit as the expected
     * old value is attempted.
     */
    @NotNull
    private RefUpdateResult prepareRefUpdate(@NotNull GitSvnRepository ctx, @NotNull Ref2 ref, @NotNull Ref2 mappedRef, @NotNull CommitId mappedCommit) {
        try {
            try {
                RefNameCodec binding = ctx.getUrlProviderChecked();
                CommitId refCommitCandidate = ctx.resolve(mappedRef);
                CommitId currentGitCommit = ctx.findCommitId(ref);
                //ignore update if ref is already up-to-date
                if (currentGitCommit != null && currentGitCommit.equals(refCommitCandidate)) {
                    return new RefUpdateResult(
                            new CommitRecord(mapToRefName(binding, ref), currentGitCommit, refCommitCandidate), false);
                }
                return buildRefUpdate(ctx, ref, refCommitCandidate, mappedCommit);
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A null commit deletes the ref, with the matching reflog text. No lock cleanup and no retry
     * happen here: conflicts come back as lock failures for the pass loops of the callers.
     */
    @NotNull
    private RefUpdateResult buildRefUpdate(GitSvnRepository ctx, Ref2 ref, CommitId commitish, @Nullable CommitId expectedCommitish) {
        RefUpdater updater = RefUpdater.createForRepository(ctx, getGitDir(), getSettings(), ref, commitish);
        updater.setExpectedOld(expectedCommitish);
        updater.setReflogMessage(commitish == null ? DELETED_REF_MESSAGE : UPDATED_REF_MESSAGE);
        updater.setCommitter(NoteMappingStore.committerIdent());
        updater.setCleanLocks(false);
        updater.setRetryOnConflict(false);
        return updater.tryUpdate();
    }

    /**
     * A single failure is wrapped as it is, to keep its own message. Several failures give one
     * line per ref, with "unknown reason" for a null error or a null message.
     */
    private TranslatorException aggregateErrors(Map<Ref2, Throwable> errorSource) {
        if (errorSource.size() == 1) {
            return TranslatorException.wrap(errorSource.values().iterator().next());
        }

        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("Failed to update the following refs:");
        for (Map.Entry<Ref2, Throwable> entry : errorSource.entrySet()) {
            messageBuilder.append("\n\t").append(entry.getKey().toString()).append(": ");
            Throwable caught = entry.getValue();
            if (caught == null || caught.getMessage() == null) {
                messageBuilder.append("unknown reason");
            } else {
                messageBuilder.append(caught.getMessage());
            }
        }
        return TranslatorException.create(messageBuilder.toString());
    }

    /**
     * Rejects pushes whose recorded old value no longer matches the ref. For each record, the
     * current commit of the ref is compared with the old commit resolved through the repository.
     * The stale refs are reported together in one ContextException.
     */
    public void checkRefUpdates(@NotNull List<CommitRecord> commits) {
        try {
            List<Ref2> outdatedCommits = new ArrayList<Ref2>();
            RepositorySession svn = null;
            try {
                svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
                GitSvnRepository svnContext = svn.getContext();
                for (CommitRecord commit : commits) {
                    CommitId currentGitCommit = svnContext.findCommitId(commit.getRef(), true);
                    CommitId commitCandidate = commit.getOldCommit();
                    // The old id is resolved only when it is not zero. Then zero on either side
                    // becomes null, so a missing ref and a creation record are both null before
                    // the comparison.
                    if (!CommitId.zero().equals(commitCandidate)) {
                        commitCandidate = RefSnapshot.resolveHash(svnContext, commitCandidate);
                    }
                    if (CommitId.zero().equals(currentGitCommit)) {
                        currentGitCommit = null;
                    }
                    if (CommitId.zero().equals(commitCandidate)) {
                        commitCandidate = null;
                    }
                    if (!org.eclipse.jgit.util.a.a(commitCandidate, currentGitCommit)) {
                        outdatedCommits.add(mapToGitRef(svnContext.getUrlProviderChecked(), commit.getRef()));
                    }
                }
                // Every stale ref is gathered before failing, so the message lists them all at
                // once, one per line, named through mapToRefName.
                if (outdatedCommits.size() > 0) {
                    RefNameCodec binding = svn.getContext().getUrlProviderChecked();
                    StringBuilder errorMessage = new StringBuilder("The following references updates will be rejected because they are out of date:")
                            .append('\n');
                    for (Ref2 ref : outdatedCommits) {
                        errorMessage.append(mapToRefName(binding, ref)).append('\n');
                    }
                    throw new ContextException("%s", errorMessage.toString());
                }
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * IO errors and any other failure are wrapped into the library exception type, so callers
     * handle a single kind.
     */
    private Ref getHeadRef(@NotNull Repository git) {
        try {
            return git.getRefDatabase().getRef("HEAD");
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        } catch (Throwable e) {
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * Before ref is deleted, moves HEAD off it when HEAD follows it. HEAD is linked to the first
     * other branch under refs/heads/; if there is none, HEAD is detached at ref's commit. Nothing
     * happens when HEAD points elsewhere or ref's commit cannot be found.
     */
    private void unlinkHead(@NotNull GitSvnRepository ctx,
                            @NotNull Ref2 ref,
                            @Nullable Ref head) {
        if (!isHeadPointingTo(ctx, ref, head)) {
            //we don't have to do it, HEAD refers to another ref
            return;
        }
        RefSnapshot refs = RefSnapshot.snapshotWithPrefix(ctx, "refs/heads/", null);
        // Takes the first branch in the snapshot's order that is not the one being deleted.
        Ref2 neutralRef = null;
        for (Ref2 candidate : refs.getRefNames()) {
            if (!ref.equals(candidate)) {
                neutralRef = candidate;
                break;
            }
        }
        if (neutralRef != null) {
            Logger2.getInstance().info("Before deleting '%s', link HEAD to '%s'", ref, neutralRef);
            RefUpdate2.linkHead(ctx, Ref2.head, neutralRef);
        } else {
            // With no other branch left, HEAD is written as a direct commit id, keeping its
            // reflog.
            CommitId commit = refs.getPeeledTarget(ref);
            if (commit != null) {
                Logger2.getInstance().info("Before deleting '%s', set HEAD to '%s'", ref, commit);
                //if all references are removed set head to current commit (whatever it is)
                RefUpdate2.setRefKeepLog(ctx, Ref2.head, commit, true);
            }
        }
    }

    /**
     * Follows HEAD's symbolic chain one link at a time and reports whether any link names ref's
     * leaf branch. Only refs under refs/heads/ can match. A missing ref or a broken link gives
     * false.
     */
    private boolean isHeadPointingTo(@NotNull GitSvnRepository ctx, @NotNull Ref2 ref, @Nullable Ref head) {
        Ref currentRef;
        try {
            RefNameCodec binding = ctx.getUrlProviderChecked();
            currentRef = ctx.getRepository().getRefDatabase().getRef(mapToRefName(binding, ref).getName());
        } catch (Throwable e) {
            throw GitKitException2.wrap(e);
        }
        if (currentRef == null) {
            return false;
        }
        String currentBranch = currentRef.getLeaf().getName();
        // Only branches can be HEAD's target here; tags and other refs never match.
        if (currentBranch.startsWith("refs/heads/")) {
            Ref target;
            for (Ref currentHead = head; currentHead != null && currentHead.isSymbolic(); currentHead = target) {
                target = currentHead.getTarget();
                if (target == null) {
                    //it may be the case for orphaned branch
                    return false;
                }
                if (currentBranch.equals(target.getName())) {
                    //HEAD refers to the branch
                    return true;
                }
            }
        }
        return false;
    }

    private boolean refExists(@NotNull GitSvnRepository ctx, @NotNull Ref2 ref) {
        return ctx.findCommitIdOrNull(ref) != null;
    }

    /**
     * Runs the Git-to-SVN push once in normal mode. A ContextException with the "path not present"
     * SVN error triggers exactly one more attempt in partial-sync mode, and a failure of that
     * attempt is not caught.
     */
    public void syncWithFallback(@Nullable SvnAuthProvider auth, @NotNull HookOptions callback, @NotNull ConflictPolicy conflictPolicy, @Nullable TranslationOptions options)
            throws ContextException {
        try {
            if (false) {
                throw (ContextException) null;
            }
            syncGitToSvn(auth, callback, conflictPolicy, options, false);
        } catch (ContextException caughtDirect) {
            String msg = caughtDirect.getMessage();
            // Only a message that starts with "svn: E160016: Path '" and ends with "' not present"
            // counts. A null message, or any other one, is rethrown unchanged.
            if (msg == null || !msg.startsWith("svn: E160016: Path '") || !msg.endsWith("' not present")) {
                throw caughtDirect;
            }
            //try to recover partial sync once more
            syncGitToSvn(auth, callback, conflictPolicy, options, true);
        }
    }

    /**
     * Configures a GitPushOperation from the location and runs the push, then tries to mark the
     * SVN revisions it created as fetched. Library exceptions are converted: authentication
     * failures and rejected ref updates become FormattedException, flagged errors
     * ContextException, and rejected updates RejectedUpdatesException. Other library errors are
     * wrapped as TranslatorException.
     */
    private void syncGitToSvn(@Nullable SvnAuthProvider auth, @NotNull HookOptions callback, @NotNull ConflictPolicy conflictPolicy, @Nullable TranslationOptions options, boolean partialSync) {
        try {
            RepositorySession svn = null;
            try {
                // The window cache is installed before the session opens and reset in finally
                // after the session is closed, as in syncWithCache.
                configureWindowCache();
                UnsyncedChangeResolver remapper = UnsyncedChangeResolver.create(callback);
                svn = openSession(remapper, auth != null ? auth.getTunnelProvider() : null);
                resetCommitNotes(svn);

                GitSvnRepository ctx = svn.getContext();
                GitPushOperation validator = new GitPushOperation(ctx, getGitDir(), getSettings());
                List<CommitRecord> commits = options == null ? null : options.getCommits();
                // A record list exists only when options are given and do not ask to skip unsynced
                // commits. The push gets it through setExclusions, and tryPreventFetchBack reads
                // it afterwards. With no list, fetch-back prevention returns false at once.
                ArrayList<MappingRecord> unsyncedCommits = options != null && !options.isSkipUnsynced() ? new ArrayList<MappingRecord>() : null;
                org.tmatesoft.translator.chook.RepositoryLayout bindingLocation = location.getLayout();
                org.tmatesoft.translator.chook.RefMapper svnRefs = new org.tmatesoft.translator.chook.RefMapper(bindingLocation);
                SkippedCommitQueue tagSource = new SkippedCommitQueue(remapper);
                // The snapshot takes the incoming commit records into account. The clash check
                // reuses it instead of loading another one.
                RefSnapshot snapshot = loadRefSnapshot(ctx, commits);
                checkRefDeltas(ctx, commits, snapshot);
                RefIndex outgoingRefs = buildRefIndex(ctx, snapshot);
                List<UnsyncedBranch> unsyncedBranches = toUnsyncedBranches(snapshot);
                IdentityResolver authorsResolver = getIdentityResolver() == null ? location.getAuthorsResolver() : getIdentityResolver();
                // The flag passed to setRejectNonFastForward becomes true with a root binding,
                // with fetch back disabled in the options, or with a deletion policy that rejects
                // everything.
                boolean skipDeletionCheck = options == null ? bindingLocation.hasRootBinding() : bindingLocation.hasRootBinding() || options.isFetchBackDisabled();
                if (location.getDeletionPolicy() == CommitFilter.REJECT_ALL) {
                    skipDeletionCheck = true;
                }

                RepositorySettings licenseConfig = getContext().getLicenseConfig();
                SyncErrorStore committers = getContext().getAuthorsMapping();
                IdentityResolver committerResolver = getLocation().getCommitterResolver();

                //create committer resolver
                List<CommitHandler> chain = new ArrayList<CommitHandler>();
                if (getLocation().isCommitterCheckIgnored()) {
                    chain.add(new AuthorMappingValidator(committerResolver.mappedOnly()));
                }
                // The committer limit check runs only for remote mirrors; local mirrors get a
                // no-op handler in its place.
                if (getGitConfig().getMirrorType().isRemote()) {
                    chain.add(CommitterLimitCheck.forRepository(getGitDir(), licenseConfig, committers, committerResolver));
                } else {
                    chain.add(CommitHandler.NONE);
                }
                CommitHandler committerMode = CompositeCommitHandler.of(chain);
                // The task sink is built from the same license, authors mapping and committer
                // resolver as the limit check.
                TaskConsumer committerValidator = ReportUpdater.create(getGitDir(), licenseConfig, committers, committerResolver);

                boolean mapGitCommitter = location.isMapGitCommitter();
                boolean cleanStaleRefLocks = location.isCleanStaleRefLocks();
                boolean allowInvalidCommitters = location.isAllowInvalidCommitters();
                boolean followFirstParent = location.isFollowFirstParent();
                CommitFilter replacementPolicy = location.getReplacementPolicy();
                CommitFilter deletionPolicy = location.getDeletionPolicy();
                boolean keepGitCommitTime = location.isKeepGitCommitTime();
                boolean createEmptySvnCommits = location.isCreateEmptySvnCommits();
                boolean useSubGitLock = location.isUseSubGitLock();
                RevisionPropertyMapping metadataFormat = location.getMetadataFormat();
                CommitMessageTemplate messageTemplate = location.getMessageTemplate();

                validator.setAuthorsResolver(authorsResolver);
                validator.setMapGitCommitter(mapGitCommitter);
                validator.setRemoteFactory(svnRefs);
                validator.setRemote(outgoingRefs);
                validator.setCommitHandler(committerMode);
                validator.setTaskSink(committerValidator);
                validator.setSkipQueue(tagSource);
                validator.setAtticRefFactory(bindingLocation.createAtticRefFactory());
                validator.setLayout(bindingLocation);
                validator.setRefNameBinding(getOptionsBinding());
                validator.setRejectNonFastForward(skipDeletionCheck);
                validator.setCleanStaleRefLocks(cleanStaleRefLocks);
                validator.setAllowInvalidCommitters(allowInvalidCommitters);
                validator.setFollowFirstParent(followFirstParent);
                // Replacement and deletion policies become push-side filters; ACCEPT_ALL and
                // REJECT_ALL map to the push-side constants.
                validator.setReplacementFilter(toPushFilter(replacementPolicy));
                validator.setDeletionFilter(toPushFilter(deletionPolicy));
                validator.setKeepGitCommitTime(keepGitCommitTime);
                validator.setPartialSync(partialSync);
                validator.setCreateEmptySvnCommits(createEmptySvnCommits);
                validator.setUseSubGitLock(useSubGitLock);
                validator.setRevisionPropertyMapping(metadataFormat);
                validator.setMessageTemplate(messageTemplate);
                validator.setTranslationOptions(options);
                validator.setAuthProvider(auth);
                validator.setExclusions(unsyncedCommits);

                remapper.bindRepository(svn, unsyncedBranches);
                validator.finish(createProgressHandler(remapper, conflictPolicy));

                // Full-sync mode ignores externally changed revisions, and -1 disables the
                // expected-revision check, so the fetched revision advances as far as the push's
                // own revisions allow.
                tryPreventFetchBack(svn.getContext(), unsyncedCommits, true, -1L, auth, callback, conflictPolicy);
            } catch (AuthenticationException caught) {
                Logger2.getInstance().error(caught);
                throw new FormattedException(caught, caught.getMessage());
            } catch (FlaggedException caught) {
                Logger2.getInstance().error(caught);
                throw new ContextException(caught, caught.getMessage());
            } catch (RejectedUpdateException caught) {
                Logger2.getInstance().error(caught);
                throw new RejectedUpdatesException(location, caught);
            } catch (RejectedRefUpdateException caught) {
                Logger2.getInstance().error(caught);
                throw new FormattedException(caught, "%s", caught.getMessage());
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
                resetWindowCache();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decides how far the fetched SVN revision can advance without refetching Git's own
     * translations, and stores it. Returns false when there is no record list, no SVN remote, no
     * translated revision, a pending layout change before the last synced revision, or an expected
     * revision that differs from the computed one. The target is the last translated revision, or
     * the revision before the first gap revision that changes the layout.
     */
    private boolean tryPreventFetchBack(@NotNull GitSvnRepository svn, @Nullable List<MappingRecord> unsyncedCommits, boolean fullSync, long fetchedRevision, @Nullable SvnAuthProvider auth, @NotNull HookOptions callback, @NotNull ConflictPolicy conflictPolicy) {
        try {
            // Null means the caller kept no translated records, so no shortcut is possible.
            if (unsyncedCommits == null) {
                return false;
            }
            try {
                RemoteInfo remote = svn.getRemoteConfig().findRemote(Location.SVN);
                if (remote == null) {
                    return false;
                }

                FetchState svnRemote = svn.getRemote(remote);
                long latestRemoteRevision = svnRemote.getLatestFetchedRevision();
                if (latestRemoteRevision < 0) {
                    latestRemoteRevision = 0;
                }

                Logger2.getInstance().debug("Checking for fetch-back phase prevention feasibility.");
                RevisionRanges swept = toRevisionRanges(unsyncedCommits);
                Logger2.getInstance().info("Translated revisions: %s.", swept);
                if (swept.getRanges().size() == 0) {
                    return false;
                }

                long lastSyncedRevision = SyncHelper.getLastSyncedRevision(svn, svnRemote);
                // This is the same condition that makes preventFetchBack refetch the last synced
                // revision; here it means no shortcut is taken.
                if (lastSyncedRevision > 1 && latestRemoteRevision < lastSyncedRevision) {
                    return false;
                }

                // When there are unsynchronized Git changes on the master branch, latest fetched revision may be lower than the first SVN revision that contains Git changes;
                // hence, lastSyncedRevision is used as an initial latest fetched revision for correct intersection of swept and gaps.
                long gapsStart = latestRemoteRevision;
                // For example, with fetched revision 0 and last synced revision 50, gapsStart
                // becomes 49, so gaps are looked for after 49.
                if (gapsStart <= 0 && lastSyncedRevision > 1) {
                    gapsStart = lastSyncedRevision - 1;
                }

                //check whether there are conflicts
                SortedSet<Long> changes = findChangedRevisions(svnRemote, 1L, auth, swept, unsyncedCommits, callback, conflictPolicy);
                // findChangedRevisions was asked for at most one revision, so changes holds the
                // first unexplained one found, if any. Full sync ignores it.
                long firstChangedRevision = fullSync ? -1L : changes.size() == 0 ? -1L : changes.first();
                if (firstChangedRevision != -1) {
                    Logger2.getInstance().info("Missing change: r%s.", firstChangedRevision);
                }
                // Gaps after gapsStart hold revisions nobody here translated, such as commits made
                // directly in SVN.
                RevisionRanges gaps = swept.getGapsAfter(gapsStart);
                Logger2.getInstance().info("Gaps in translated revisions: %s.", gaps);
                long layoutRevision;
                // Without gaps no revision can change the layout behind Git's back, so the search
                // is skipped.
                if (gaps.isEmpty()) {
                    layoutRevision = -1L;
                } else {
                    layoutRevision = findLayoutRevision(svnRemote, auth, gaps, unsyncedCommits, callback, conflictPolicy);
                }
                Logger2.getInstance().info("Revision of other changes is %s.", layoutRevision);
                // For example, translated revisions 10 to 20 with no layout-changing gap give 20,
                // while a gap revision 15 that changes the layout gives 14.
                long revisionToApply = layoutRevision == -1L ? swept.getLast() : layoutRevision - 1L;
                // With an expected revision the shortcut is taken only on an exact match; callers
                // pass -1 to skip this check.
                if (fetchedRevision != -1 && fetchedRevision != revisionToApply) {
                    return false;
                }
                // Outside full sync the target is also capped just before the first unexplained
                // change. For example, a change at r57 caps the target at 56.
                if (firstChangedRevision != -1 && revisionToApply != -1) {
                    revisionToApply = Math.min(revisionToApply, firstChangedRevision - 1);
                }
                updateFetchedRevision(svn, svnRemote, unsyncedCommits, revisionToApply);
                return true;
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Scans the SVN log of every translated range for revisions that changed branches in ways the
     * mapping records do not explain, and returns them sorted. Within a log entry, the first path
     * that leaves the bound path ends the scan of that entry. Scanning stops once maxRevisionCount
     * revisions are found. Library and SVN errors are wrapped, and the SVN session is closed in
     * finally.
     */
    private SortedSet<Long> findChangedRevisions(@NotNull FetchState svnBinding, long maxRevisionCount, @Nullable SvnAuthProvider svnAuth, RevisionRanges swept, @NotNull List<MappingRecord> unsyncedCommits, @NotNull HookOptions callback, @NotNull ConflictPolicy conflictPolicy) {
        try {
            BranchInfo branchLayout = svnBinding.getConfig().getLayout();
            SVNRepository remote = null;
            try {
                String svnBoundPath = svnBinding.getRelativeRootPath();
                remote = svnBinding.createRepository();
                // The canceller routes the SVN library's cancellation checks to the conflict
                // policy, so long log scans can be interrupted.
                remote.setCanceller(new CancellationChecker(createTranslationHandler(callback, conflictPolicy)));
                if (svnAuth != null) {
                    svnAuth.refresh();
                    ISVNAuthenticationManager manager = svnAuth.getAuthManager();
                    if (manager != null) {
                        remote.setAuthenticationManager(manager);
                    }
                }
                // changedRevisions collects revisions that need a per-branch check against the
                // records. notSyncedRevisions is sorted, so the caller can take the earliest.
                Set<Long> changedRevisions = new HashSet<Long>();
                SortedSet<Long> notSyncedRevisions = new TreeSet<Long>();
                for (RevisionRange range : swept.getRanges()) {
                    conflictPolicy.checkCancelled();
                    try {
                        // Logs the root path over the range with changed paths and strict node
                        // history requested, the two trailing flags of the SVN log call.
                        Iterator logEntries = remote.log(new String[]{""}, null, range.getStart(), range.getEnd(), true, true)
                                .iterator();
                        while (logEntries.hasNext()) {
                            conflictPolicy.checkCancelled();
                            SVNLogEntry logEntry = (SVNLogEntry) logEntries.next();
                            for (Object changedPathObject : logEntry.getChangedPaths().entrySet()) {
                                conflictPolicy.checkCancelled();
                                Map.Entry changedPath = (Map.Entry) changedPathObject;
                                SVNLogEntryPath entryPath = (SVNLogEntryPath) changedPath.getValue();
                                String path = SVNPathUtil.canonicalizePath((String) changedPath.getKey());
                                // A non-modify change (add, delete or replace) to a path that is
                                // an ancestor of the bound path marks the revision for the
                                // per-branch check.
                                if (PathUtils.isAncestorPath(path, svnBoundPath, false) && entryPath.getType() != 'M') {
                                    changedRevisions.add(logEntry.getRevision());
                                    break;
                                }
                                if (!PathUtils.isAncestorPath(svnBoundPath, path, false)) {
                                    // stop processing logEntry on first change outside of the bound path
                                    break;
                                }
                                String relativePath = PathUtils.relativize(svnBoundPath, path);
                                // A non-modify change to a path that contains branch paths, such
                                // as a branches container, is also marked for the per-branch
                                // check.
                                if (branchLayout.containsBranchPath(relativePath, true) && entryPath.getType() != 'M') {
                                    changedRevisions.add(logEntry.getRevision());
                                    break;
                                }
                                // A change inside a branch counts only when no record exists for
                                // that branch path at this revision; a matching record means Git
                                // made it.
                                BranchBinding matchedBranch = branchLayout.findBranchForPath(relativePath);
                                //tag/branch creation/deletion
                                if (matchedBranch != null) {
                                    boolean linked = false;
                                    for (MappingRecord record : unsyncedCommits) {
                                        if (record.getRevision() == logEntry.getRevision()
                                                && matchedBranch.getPath().equals(record.getPath())) {
                                            linked = true;
                                            break;
                                        }
                                    }
                                    if (!linked) {
                                        notSyncedRevisions.add(logEntry.getRevision());
                                        // Hitting the limit returns at once, so with a limit of 1
                                        // only the first unexplained revision is reported.
                                        if (notSyncedRevisions.size() >= maxRevisionCount) {
                                            return notSyncedRevisions;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (SVNException e) {
                        //check for not found errors
                        if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                            // A range whose paths did not exist (FS_NOT_FOUND) is skipped; any
                            // other SVN error propagates.
                            continue;
                        }
                        throw e;
                    }
                }
                // For each marked revision, every branch present at that revision needs a record
                // at the same revision and path; otherwise the revision is reported.
                for (Long changedRevision : changedRevisions) {
                    conflictPolicy.checkCancelled();
                    //discover directory conflicts in detail
                    for (BranchBinding directory : SyncHelper.collectDirectoryRefs(svnBinding, changedRevision, branchLayout, conflictPolicy)) {
                        boolean linked = false;
                        for (MappingRecord record : unsyncedCommits) {
                            if (record.getRevision() == changedRevision
                                    && directory.getPath().equals(record.getPath())) {
                                linked = true;
                                break;
                            }
                        }
                        if (!linked) {
                            notSyncedRevisions.add(changedRevision);
                            if (notSyncedRevisions.size() >= maxRevisionCount) {
                                return notSyncedRevisions;
                            }
                        }
                    }
                }
                return notSyncedRevisions;
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (remote != null) {
                    remote.closeSession();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private RevisionRanges toRevisionRanges(@NotNull List<MappingRecord> unsyncedCommits) {
        RevisionRanges swept = new RevisionRanges();
        for (MappingRecord record : unsyncedCommits) {
            swept.add(record.getRevision());
        }
        return swept;
    }

    /**
     * Scans the gap ranges for revisions that change the layout and returns the earliest, or -1
     * when none do. Every such revision must pass the layout validator; one that does not ends the
     * scan with an error asking for a reinstall with rebuild.
     */
    private long findLayoutRevision(@NotNull FetchState svnBinding, @Nullable SvnAuthProvider svnAuth, @NotNull RevisionRanges gaps, @NotNull List<MappingRecord> unsyncedCommits, @NotNull HookOptions callback, @NotNull ConflictPolicy conflictPolicy) {
        try {
            Logger2.getInstance().debug("Checking that no gaps belong to our project.");
            BranchInfo mappedLayout = svnBinding.getConfig().getLayout();
            SVNRepository remote = null;
            try {
                remote = svnBinding.createRepository();
                remote.setCanceller(new CancellationChecker(createTranslationHandler(callback, conflictPolicy)));
                if (svnAuth != null) {
                    svnAuth.refresh();
                    ISVNAuthenticationManager manager = svnAuth.getAuthManager();
                    if (manager != null) {
                        remote.setAuthenticationManager(manager);
                    }
                }
                // The validator gets the fetch state, the translated records and the mapped
                // layout, and decides per log entry whether its layout change is acceptable.
                LayoutChangeValidator layoutValidator = new LayoutChangeValidator(svnBinding, unsyncedCommits, mappedLayout);
                long revToProcess = -1;
                for (RevisionRange range : gaps.getRanges()) {
                    conflictPolicy.checkCancelled();
                    try {
                        Iterator logEntries = remote.log(new String[]{""}, null, range.getStart(), range.getEnd(), true, true)
                                .iterator();
                        while (logEntries.hasNext()) {
                            conflictPolicy.checkCancelled();
                            SVNLogEntry entry = (SVNLogEntry) logEntries.next();
                            Logger2.getInstance().info("Revision r%s belongs to the gap and changes the project", entry.getRevision());
                            Logger2.getInstance().debug("checking if the changes belong to repository layout.");
                            if (changesLayout(entry, svnBinding, mappedLayout)) {
                                Logger2.getInstance().debug("The changes belong to the repository layout.");
                                // An unacceptable external layout change ends with an error naming
                                // the reinstall command, with the repository root quoted as an
                                // argument.
                                if (!layoutValidator.accepts(entry)) {
                                    throw TranslatorException.create(
                                            "Revision r%s changed in SVN externally contradicts current %s installation.\n" +
                                                    "The error is not recoverable. Run\n" +
                                                    "  %s install --rebuild %s\n" +
                                                    "to reinstall and retranslate the repository.",
                                            entry.getRevision(),
                                            Version.getInstance().getReadableName(),
                                            Version.getInstance().getScriptName(),
                                            CommandLineParser.quoteArgument(getContext().getRepositoryRoot().getAbsolutePath(), false));
                                }
                                // Only the earliest layout-changing revision is kept, but scanning
                                // goes on so that every later one is validated too.
                                if (revToProcess == -1) {
                                    revToProcess = entry.getRevision();
                                }
                            }
                        }
                    } catch (SVNException e) {
                        //check for not found errors
                        if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                            continue;
                        }
                        throw e;
                    }
                }
                return revToProcess;
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (remote != null) {
                    remote.closeSession();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns true on the first changed path of entry that one of the checks below accepts, and
     * false when none does. Library errors are wrapped.
     */
    protected static boolean changesLayout(@NotNull SVNLogEntry entry, @NotNull FetchState svnBinding, @NotNull BranchInfo mappedLayout) {
        try {
            try {
                String svnBoundPath = svnBinding.getRelativeRootPath();
                for (Object changedPathObject : entry.getChangedPaths().entrySet()) {
                    Map.Entry changedPath = (Map.Entry) changedPathObject;
                    SVNLogEntryPath entryPath = (SVNLogEntryPath) changedPath.getValue();
                    String path = SVNPathUtil.canonicalizePath((String) changedPath.getKey());
                    // A non-modify change to the bound path or one of its parents counts as a
                    // layout change.
                    if (PathUtils.isAncestorPath(svnBoundPath, path, false) && entryPath.getType() != 'M') {
                        return true;
                    }
                    // Paths not under the bound path do not end the scan here, unlike in
                    // findChangedRevisions; they are skipped.
                    if (!PathUtils.isAncestorPath(svnBoundPath, path, false)) {
                        continue;
                    }
                    String relativePath = PathUtils.relativize(svnBoundPath, path);
                    if (mappedLayout.containsBranchPath(relativePath, false) && entryPath.getType() != 'M') {
                        return true;
                    }
                    //tag/branch creation/deletion
                    if (mappedLayout.findBranchForPath(relativePath) != null) {
                        return true;
                    }
                }
                return false;
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Stores a mapping for each record up to revision whose commit is set and whose path belongs
     * to a branch, then sets the latest fetched revision to revision. The fetched revision
     * advances even when records were skipped.
     */
    private void updateFetchedRevision(@NotNull GitSvnRepository svn, @NotNull FetchState svnBinding, List<MappingRecord> commits, long revision) {
        try {
            Logger2.getInstance().debug("Starting fetch-back preventing procedure.");
            try {
                String remote = svnBinding.getUuid();
                for (MappingRecord record : commits) {
                    CommitId commit = record.getCommitId();
                    if (commit == null || commit.equals(CommitId.zero())) {
                        continue;
                    }
                    // Records are expected in ascending revision order, since the loop stops at
                    // the first record past revision.
                    if (record.getRevision() > revision) {
                        break;
                    }
                    // Records whose path lies outside any branch of the fetch configuration get no
                    // mapping.
                    BranchBinding branch = svnBinding.getConfig().getBranchInfo().findBranchForPath(record.getPath());
                    if (branch == null) {
                        continue;
                    }
                    svn.getCommitHandler().storeRevision(remote, branch.getRefName(), record.getRevision(), commit);
                }
                svnBinding.setLatestFetchedRevision(revision);
                Logger2.getInstance().info("Latest fetched revision is updated to %s.", revision);
                return;
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Push callback with the same shape as createTranslationHandler: only cancellation is
     * forwarded to the conflict policy.
     */
    private CommitOption createProgressHandler(@NotNull HookOptions callback, @NotNull final ConflictPolicy conflictPolicy) {
        return new CommitOption() {
            @Override
            public void onRange(long start, long end) {
            }

            @Override
            public void onEntry(long revision, String path, boolean added, NotificationMessage notificationMessage, long evalPeg) {
            }

            @Override
            public void checkCancelled() {
                conflictPolicy.checkCancelled();
            }
        };
    }

    /**
     * Package-level access to the mapped Git ref set, built from a snapshot that takes the given
     * commit records into account.
     */
    @NotNull
    org.tmatesoft.translator.graph.RefSnapshot computeRefs(@NotNull GitSvnRepository svn, @Nullable List<CommitRecord> commits) {
        return buildRefSet(svn, loadRefSnapshot(svn, commits));
    }

    /**
     * Builds the graph-side ref snapshot. Ignored refs, refs the layout does not map, refs without
     * a peeled target and refs whose object is not a commit are left out. Objects that cannot be
     * opened are logged and dropped.
     */
    private org.tmatesoft.translator.graph.RefSnapshot buildRefSet(GitSvnRepository ctx, @NotNull RefSnapshot refs) {
        ObjectDatabase database = ctx.getRepository().getObjectDatabase();
        org.tmatesoft.translator.chook.RepositoryLayout layout = getLocation().getLayout();
        RefSnapshotBuilder builder = new RefSnapshotBuilder();
        for (Ref2 ref : refs.getRefNames()) {
            if (RefMapper.IGNORED_REFS.contains(ref.getName())) {
                continue;
            }
            RefKey mappedRef = layout.mapRef(ref);
            if (mappedRef == null) {
                continue;
            }
            CommitId commit = refs.getPeeledTarget(ref);
            if (commit == null) {
                continue;
            }

            // type stays -1 when the object cannot be opened, and the check below then drops the
            // ref. 1 is Git's object type code for a commit.
            int type = -1;
            try {
                type = database.open(commit.toObjectId()).getType();
            } catch (IOException e) {
                Logger2.getInstance().error(e, "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object", ref, mappedRef, commit);
            }

            // only commits are mapped
            if (type != 1) {
                continue;
            }
            builder.add(mappedRef, commit);
        }
        return builder.build();
    }

    /**
     * The refs of the snapshot that the layout maps, as the ref index the push graph (and its
     * committer check) compares with the SVN side; same selection as buildRefSet.
     */
    private RefIndex buildRefIndex(GitSvnRepository ctx, @NotNull RefSnapshot refs) {
        ObjectDatabase database = ctx.getRepository().getObjectDatabase();
        org.tmatesoft.translator.chook.RepositoryLayout layout = getLocation().getLayout();
        SnapshotBuilder builder = new SnapshotBuilder();
        for (Ref2 ref : refs.getRefNames()) {
            if (org.tmatesoft.translator.chook.RefMapper.IGNORED_REFS.contains(ref.getName())) {
                continue;
            }
            org.tmatesoft.translator.push.Ref2 mappedRef = layout.findRepositoryInfo(ref);
            if (mappedRef == null) {
                continue;
            }
            CommitId commit = refs.getPeeledTarget(ref);
            if (commit == null) {
                continue;
            }
            int type = -1;
            try {
                type = database.open(commit.toObjectId()).getType();
            } catch (IOException e) {
                Logger2.getInstance().error(e, "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object", ref, mappedRef, commit);
            }
            if (type != 1) {
                continue;
            }
            builder.add(mappedRef, commit);
        }
        return builder.build();
    }

    /**
     * Snapshot of the repository's refs that takes the given commit records into account, or none
     * when null. A translator error is rewrapped as the library exception type that callers catch.
     */
    private RefSnapshot loadRefSnapshot(GitSvnRepository svn, @Nullable List<CommitRecord> commits) {
        try {
            if (false) {
                throw (TranslatorException) null;
            }
            return RefSnapshot.snapshot(svn, (List) commits);
        } catch (TranslatorException e) {
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * Runs the native git gc --auto in the Git directory. A non-zero exit is only logged with its
     * code, and any other library failure is logged, so gc never fails the calling sync.
     */
    private void runGitGcAuto() {
        GitExecutor executor = getContext().getRepositoryFactory().createContext(getGitDir(), getGitConfig());
        Logger2.getInstance().info("Running 'git gc --auto' for '%s' repository.", getGitDir().getPath());
        try {
            executor.run(Arrays.asList(new String[]{"gc", "--auto"}), null, null);
            Logger2.getInstance().info("'git gc --auto' exited with return code '%s'.", 0);
        } catch (GitCommandException caught) {
            Logger2.getInstance().info("'git gc --auto' exited with return code '%s'.", caught.getCode());
        } catch (GitKitException2 caught) {
            Logger2.getInstance().error(caught, "Failed to run git 'git gc --auto' on '%s'.", getGitDir().getPath());
        }
    }

    /**
     * Returns the fetched revision recorded for the SVN remote, not the HEAD revision on the
     * server.
     */
    public long getLatestSvnRevision() {
        try {
            RepositorySession svn = null;
            try {
                svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
                return getSvnRemote(svn).getLatestFetchedRevision();
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public boolean hasHooks() {
        File gitRoot = getRepositoryFile().getDirectory();
        OsType platformInfo = getSystemReader().getOsType();
        return HookInstaller.createGitHook(gitRoot, getSettings(), platformInfo, getGitConfig(), getLocation()).areGitHooksInstalled();
    }

    /**
     * Installs the hook scripts with the daemon class path, JVM options and the shared and debug
     * flags. It then records an undo entry that can revert the installation. A null undo log is
     * replaced by the default one.
     */
    public void installHooks(@Nullable UndoLog undoLog) {
        if (undoLog == null) {
            undoLog = UndoLog.DEFAULT;
        }
        File gitDirectory = getRepositoryFile().getDirectory();
        WorkspaceLayout settings = getSettings();
        HookInstaller.createGitHook(gitDirectory, settings, getSystemReader().getOsType(), getGitConfig(), getLocation())
                .installGitHooks(ClassPath.create(gitDirectory, config.getDaemon().getClasspath()), config.getJvmOptions(), config.isSharedRepository(), config.isHooksDebug());
        // The undo entry is added only after installation succeeded, so a failed install is not
        // reverted by this entry.
        undoLog.add(new RevertInstallationUndo(gitDirectory, settings, getSystemReader(), config, location));
        Logger2.getInstance().info("%s hooks installed.", Version.getInstance().getReadableName());
    }

    public void installInitialHooks(UndoLog undoLog, ErrorReport errorReport) {
        installHookSet(undoLog, errorReport, true);
    }

    public void installTemporaryHooks(UndoLog undoLog, ErrorReport errorReport) {
        installHookSet(undoLog, errorReport, false);
    }

    /**
     * Installs either the initial pre-receive hook or the temporary update hook, each showing the
     * error report text. Each variant records its own undo entry. A null undo log is replaced by
     * the default one.
     */
    private void installHookSet(UndoLog undoLog, ErrorReport errorReport, boolean preReceive) {
        if (undoLog == null) {
            undoLog = UndoLog.DEFAULT;
        }

        File gitDirectory = getRepositoryFile().getDirectory();
        WorkspaceLayout settings = getSettings();
        HookInstaller verifier = HookInstaller.createGitHook(gitDirectory, settings, getSystemReader().getOsType(), getGitConfig(), getLocation());
        String unknownRevFeedbackMessage = errorReport.getDescription();
        // The text is made to end with a newline, so the hook output ends on a line break.
        if (!unknownRevFeedbackMessage.endsWith("\n")) {
            unknownRevFeedbackMessage = unknownRevFeedbackMessage + "\n";
        }
        if (preReceive) {
            // The pre-receive variant passes the inverse of isGitEnabled as its flag, while the
            // update variant always passes false.
            verifier.installPreReceiveMessage(unknownRevFeedbackMessage, !errorReport.isGitEnabled(), config.isHooksDebug());
            undoLog.add(new RevertConfigurationUndo(gitDirectory, settings, getSystemReader(), getGitConfig(), getLocation()));
            Logger2.getInstance().info("%s initial translation hooks installed.", Version.getInstance().getReadableName());
        } else {
            verifier.installUpdateMessage(unknownRevFeedbackMessage, false, config.isHooksDebug());
            undoLog.add(new RevertLayoutUndo(gitDirectory, settings, getSystemReader(), config, location));
            Logger2.getInstance().info("%s temporary blocking hooks installed.", Version.getInstance().getReadableName());
        }
    }

    public void removeInitialHook() {
        HookInstaller.createGitHook(context.getRepositoryRoot(),
                getSettings(),
                getSystemReader().getOsType(),
                getGitConfig(),
                getLocation()).uninstallInitialGitHook();
    }

    public void uninstallGitHooks() {
        HookInstaller.createGitHook(context.getRepositoryRoot(),
                getSettings(),
                getSystemReader().getOsType(),
                getGitConfig(),
                getLocation()).uninstallGitHooks();
    }

    public void removeBlockingHook() {
        HookInstaller.createGitHook(context.getRepositoryRoot(),
                getSettings(),
                getSystemReader().getOsType(),
                getGitConfig(),
                getLocation()).uninstallBlockingGitHook();
    }

    public boolean isInitialized() {
        return getSettings().isInitialized();
    }

    /**
     * Creates a new bare repository at gitDir and refuses one that is already initialized. Core
     * config is saved first: the bare and sharedRepository flags, then
     * FileUtil.configureRepository, which is told whether the configured git executable is
     * missing. The translator layout, path encoding and hook metadata follow through fresh
     * sessions, which need the repository on disk.
     */
    public void createGitRepository() {
        try {
            Repository repository = context.getRepositoryFactory().openRepository(getGitDir(), false);
            try {
                // An already initialized repository is refused, so an existing mirror is never
                // overwritten.
                if (getSettings().isInitialized()) {
                    throw TranslatorException.create("Git repository at '%s' exists unexpectedly", getGitDir());
                }

                repository.create(true);
                repository.getConfig().setBoolean("core", null, "bare", true);
                repository.getConfig().setBoolean("core", null, "sharedRepository", config.isSharedRepository());
                // isCoreSharedRepository only checks that the configured git executable is
                // available; its negation is passed on.
                boolean nativeGit = isCoreSharedRepository();
                FileUtil.configureRepository(repository.getConfig(), !nativeGit);
                repository.getConfig().save();
                writeTranslatorConfig();
                saveRepositoryConfig();
                writeHookConfig(true, null, null);
            } catch (IllegalArgumentException e) {
                throw TranslatorException.wrap(e);
            } catch (IOException caught) {
                throw TranslatorException.wrap(caught);
            } finally {
                if (repository != null) {
                    repository.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void setRepositoryMetadata() {
        getSettings().initialize(getSystemReader());
    }

    @NotNull
    public List<File> filterFiles(List<File> changes) {
        return getSettings().resolveFiles(changes);
    }

    /**
     * Opens the Git repository and wraps it in a session with the tunnel provider, the git
     * executor and the directory. A note-based mapping store bound to callback becomes the commit
     * handler. Callers must close the returned session; if setup fails after the session was
     * created, it is closed here before the error is wrapped.
     */
    @NotNull
    public RepositorySession openSession(@NotNull HookOptions callback, @Nullable ISVNTunnelProvider tunnel) {
        try {
            RepositorySession session = null;
            Repository gitP = openGitRepository();
            try {
                File home = getContext().getRepositoryFactory().getDirectory(getGitDir());
                GitExecutor executor = getContext().getRepositoryFactory().createContext(getGitDir(), getGitConfig());
                WorkspaceLayout settings = getContext().getRepositoryFactory().layoutFor(getGitDir());
                session = RepositorySession.openRepository(gitP, home, new TunnelProviderWrapper(tunnel), null, Collections.<File>emptyList(), true, true, executor);
                // The repository is reopened through the context before the mapping store reads
                // anything, so the store is created against the repository the session now holds.
                session.getContext().reopenRepository();
                NoteMappingStore committer = new NoteMappingStore(session.getContext(), getGitDir(), settings, getLocation().isCleanStaleRefLocks(), callback);
                session.getContext().setCommitHandler(committer);
                return session;
            } catch (GitKitException2 e) {
                if (session != null) {
                    session.close();
                }
                throw TranslatorException.wrap(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reports whether the configured git executable, "git" when none is set, is available.
     */
    private boolean isCoreSharedRepository() {
        String value = config.getGitCommand();
        if (value == null) {
            value = "git";
        }
        return com.miratra.svngitkit.core.internal.CommitBuilders.isGitAvailable(value);
    }

    @NotNull
    private Repository openGitRepository() {
        return getRepositoryFactory().openRepository(getGitDir(), true);
    }

    @NotNull
    private GitRepositoryAccess getRepositoryFactory() {return getContext().getRepositoryFactory();}

    /**
     * Writes the location's path encoding into the Git config. The value is set to null first,
     * then to the location's value, and saved once.
     */
    public void saveRepositoryConfig() {
        try {
            Repository gitP = null;
            try {
                gitP = openGitRepository();
                ConfigFile configurator = new ConfigFile(gitP.getConfig());
                configurator.setPathnameEncoding(null);
                configurator.setPathnameEncoding(location.getPathEncoding());
                configurator.save();
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (gitP != null) {
                    gitP.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes fetch metadata: minimal revision, excluded, included and skipped paths, git path and
     * ref whitespace replacement. When not initializing, a dot file is added to the exclusions
     * once its translation is turned off while the stored settings or the old config show it was
     * on. Exclusions are written only when there are any.
     */
    public void writeHookConfig(boolean initHook, @Nullable GitSvnSettings storedSettings, @Nullable File oldConfigFile) {
        try {
            RepositorySession svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
            try {
                GitSvnRepository ctx = svn.getContext();
                List<String> previouslyIgnored;
                // The old config, when still on disk, tells which patterns were excluded before
                // the current change.
                if (oldConfigFile != null && oldConfigFile.isFile()) {
                    GitConfigFile ignoreFile = new GitConfigFile(oldConfigFile, ctx);
                    ignoreFile.load();
                    previouslyIgnored = ignoreFile.getExcludePaths(Location.SVN);
                } else {
                    previouslyIgnored = Collections.emptyList();
                }
                GitConfigFile writer = ctx.getMetadata();
                writer.setMinimalRevision(Location.SVN, location.getMinimalRevision());
                List<String> ignoredPaths = new ArrayList<String>(location.getExcludedPaths());
                // For example, ignores translated before and now turned off: the ".gitignore"
                // pattern joins the exclusions unless it is already there.
                if (!initHook && !location.isTranslateIgnores() && storedSettings != null && (storedSettings.isGitIgnoreEnabled() || previouslyIgnored.contains("\\.gitignore"))
                        && !ignoredPaths.contains("\\.gitignore")) {
                    ignoredPaths.add("\\.gitignore");
                }
                if (!initHook && !location.isTranslateAttributes() && storedSettings != null && (storedSettings.isGitAttributesEnabled() || previouslyIgnored.contains("\\.gitattributes"))
                        && !ignoredPaths.contains("\\.gitattributes")) {
                    ignoredPaths.add("\\.gitattributes");
                }
                // Turning off SVN attribute translation after it was on excludes both attribute
                // dot files.
                if (!initHook && !location.isTranslateSvnAttributes() && storedSettings != null && storedSettings.isGitSvnAttributesEnabled()) {
                    if (!ignoredPaths.contains("\\.gitattributes")) {
                        ignoredPaths.add("\\.gitattributes");
                    }
                    if (!ignoredPaths.contains("\\.gitsvnattributes")) {
                        ignoredPaths.add("\\.gitsvnattributes");
                    }
                }
                // An empty list is not written, so the metadata keeps its earlier exclusions in
                // that case.
                if (!ignoredPaths.isEmpty()) {
                    writer.setExcludePaths(Location.SVN, ignoredPaths);
                }
                writer.setIncludePaths(Location.SVN, location.getIncludedPaths());
                writer.setSkipPaths(Location.SVN, location.getIgnorePatterns());
                if (config.getGitCommand() != null) {
                    writer.setGitPath(config.getGitCommand());
                }
                writer.setRefWhitespaceReplacement(location.getRefPrefix());
                writer.save();
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Compares the repository directory recorded in the Git repository with the directory of
     * mirrorPath, both as absolute files.
     */
    public boolean checkRepositoryPath(RepositoryInfo mirrorPath) {
        try {
            File expectedPath = mirrorPath.getDirectory().getAbsoluteFile();
            Repository repository = openGitRepository();
            File actualPath;
            try {
                actualPath = RepositoryLocator.locateFromGit(repository, getRepositoryFactory(), getGitDir()).getDirectory().getAbsoluteFile();
            } catch (Throwable e) {
                // A repository that cannot be located gives false instead of an error.
                return false;
            } finally {
                repository.close();
            }
            if (!actualPath.equals(expectedPath)) {
                RepositoryKey file = getGitDir();
                throw new LinkException(getGitDir(),
                        "Invalid repository path specified for Git repository at %s\n" +
                                "Expected: %s, actual: %s", file.getPath(), expectedPath, actualPath);
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Requires a bare repository. Writes the SVN remote and the layout of the full mapping, with
     * existing entries kept. When the scope is URL-based, it also stores the relative path between
     * the context directory and the Git directory under TRANSLATOR_SECTION. That path is "." when
     * both coincide, and the absolute path when neither contains the other.
     */
    public void writeTranslatorConfig() {
        try {
            BranchInfo mappedLayout = location.getLayout().getFullMapping();
            GitSvnSettings layout = new GitSvnSettings(location.isProcessExternals(), location.isTranslateIgnores(), location.isTranslateEol(), location.isProcessTags(), location.isTranslateSvnAttributes());
            RepositorySession svn = null;
            try {
                svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
                // A repository with a working tree is refused with the command that makes it bare.
                if (!svn.getContext().isBare()) {
                    throw TranslatorException.create("Git repository at '%s' is not bare\n" +
                            "Run `git config core.bare true` on this repository", getGitDir());
                }

                Scope layoutSource = createRepositoryConfig(svn.getContext());
                DiffEditor contribution = svn.createDiffEditorForScope(layoutSource, mappedLayout, Location.SVN, layout);
                // setSkipExisting keeps entries already present, so rewriting the config does not
                // reset an existing remote.
                contribution.setSkipExisting(true);
                contribution.finish(CommitOption.NOOP);
                // The reopened repository sees the remote just written before the path is added to
                // its metadata.
                if (layoutSource instanceof SvnUrlMapping) {
                    svn.getContext().reopenRepository();
                    File gitHome = getContext().getDirectory();
                    File svnFolder = getRepositoryFactory().getDirectory(getGitDir());
                    //insert path for svn-relative branches
                    String absoluteGitPath = gitHome.getAbsolutePath().replace(File.separatorChar, '/');
                    String absoluteSvnPath = svnFolder.getAbsolutePath().replace(File.separatorChar, '/');
                    String svnProperty;
                    if (SVNPathUtil.isAncestor(absoluteSvnPath, absoluteGitPath)) {
                        svnProperty = FileUtil.getRelativePath(absoluteGitPath, absoluteSvnPath);
                    } else if (SVNPathUtil.isAncestor(absoluteGitPath, absoluteSvnPath)) {
                        svnProperty = FileUtil.getRelativePath(absoluteGitPath, absoluteSvnPath);
                    } else {
                        svnProperty = absoluteGitPath;
                    }
                    // An empty relative path means both directories are the same, which is stored
                    // as ".".
                    if (svnProperty == null || svnProperty.length() == 0) {
                        svnProperty = ".";
                    }
                    GitConfigFile writer = svn.getContext().getMetadata();
                    writer.setString(TRANSLATOR_SECTION, Location.SVN.toString(), PATH_KEY, svnProperty);
                    writer.save();
                }
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Renames the current metadata config to its backup name, replacing an older backup, and
     * records an undo rename. A fresh translator config is then written. Returns the backup file,
     * which writeHookConfig can read as the old config.
     */
    public File backupConfigFile(@NotNull UndoLog undoLog) {
        try {
            RepositorySession svn = null;
            try {
                svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
                File oldConfigFile = moveConfigToBackup(undoLog, svn.getContext());
                writeTranslatorConfig();
                return oldConfigFile;
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void inspectIgnoreFile(GitSvnRepository ctx, File rootIgnoreFile, GitConfigFile unused) {
        try {
            GitConfigFile ignoreFile = new GitConfigFile(rootIgnoreFile, ctx);
            try {
                ignoreFile.load();
                List<String> ignoredPaths = ignoreFile.getExcludePaths(Location.SVN);
                if (ignoredPaths != null && ignoredPaths.contains("\\.gitignore")) {
                }
                return;
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The backup sits next to the config with ".backup" appended. The undo entry renames it back.
     */
    private File moveConfigToBackup(UndoLog undoLog, GitSvnRepository ctx) throws SVNException {
        File configFile = ctx.getLayout().getConfigFile();
        File backupFile = new File(configFile.getParentFile(), configFile.getName() + ".backup");
        if (backupFile.exists()) {
            SVNFileUtil.deleteFile(backupFile);
        }
        SVNFileUtil.rename(configFile, backupFile);
        undoLog.add(new RenameUndo(backupFile, configFile));
        return backupFile;
    }

    public void deleteConfigFile() {
        try {
            RepositorySession svn = null;
            try {
                svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
                com.miratra.svngitkit.core.internal.FileUtil.deleteFile(svn.getContext().getLayout().getConfigFile());
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void checkMinimalRevision() {
        checkMinimalRevisionConsistency();
    }

    /**
     * Compares the minimal revision stored in the Git metadata with the configured one. The check
     * is skipped when neither is positive, or when the stored value is -1 and nothing was fetched
     * yet. Otherwise a positive configured value that differs fails. For example, stored 0 with
     * configured 100 fails, while stored 100 with configured 0 passes.
     */
    private void checkMinimalRevisionConsistency() {
        try {
            RepositorySession svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
            try {
                GitSvnRepository ctx = svn.getContext();
                long checkMinimal = ctx.getMetadata().getMinimalRevision(Location.SVN);
                long configMinimal = location.getMinimalRevision();
                if (checkMinimal <= 0 && configMinimal <= 0) {
                    //skip check because no minimal revision is defined in both repos
                    return;
                }
                // -1 means no minimal revision was recorded. With no remote, or nothing fetched,
                // there is nothing to compare against.
                if (checkMinimal == -1) {
                    //we cannot check if there's no recorded revisions
                    RemoteInfo remote = ctx.getRemoteConfig().findRemote(Location.SVN);
                    if (remote == null) {
                        return;
                    }
                    if (ctx.getRemote(remote).getLatestFetchedRevision() <= 0) {
                        return;
                    }
                }
                if (checkMinimal != configMinimal && configMinimal > 0) {
                    throw ContextException.create("Actual minimal revision of Git repository doesn't match minimal revision specified in SVN repository config file.");
                }
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void runGarbageCollection() {
        new RepositoryCleaner(gitDir, location.getLayout(), getContext().getRepositoryFactory(), getGitConfig()).run();
    }

    /**
     * True when either of the two hook files the layout names is installed. The verifier is closed
     * before returning.
     */
    public boolean hasSvnRefConflicts() {
        WorkspaceLayout settings = getSettings();
        HookInstaller verifier = HookInstaller.createGitHook(context.getRepositoryRoot(),
                getSettings(),
                getSystemReader().getOsType(),
                getGitConfig(),
                getLocation());
        boolean subgitRefExists = verifier.isHookInstalled(settings.getSubgitHookFile());
        boolean svnRefExists = verifier.isHookInstalled(settings.getSvnHookFile());
        verifier.close();
        return subgitRefExists || svnRefExists;
    }

    /**
     * Returns false at once for an uninitialized repository. The result tells whether refs or the
     * SVN directory were deleted; config cleanup does not count.
     */
    public boolean cleanupSvnData(EnumSet<CleanupOption> cleanupOptions) {
        if (!isInitialized()) {
            return false;
        }
        boolean dataDeleted = false;
        if (cleanupOptions.contains(CleanupOption.DELETE_SVN_REFS)) {
            dataDeleted |= deleteSvnRefs();
        }
        if (cleanupOptions.contains(CleanupOption.DELETE_SVN_DIRECTORY)) {
            dataDeleted |= deleteSvnDirectory();
        }
        if (cleanupOptions.contains(CleanupOption.DELETE_SVN_CONFIG_OPTIONS)) {
            deleteSvnConfigOptions();
        }
        return dataDeleted;
    }

    /**
     * Returns null when the session cannot be opened or the stored settings cannot be read.
     */
    @Nullable
    public GitSvnSettings readStoredSettings() {
        RepositorySession svn = null;
        try {
            svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
            return svn.getContext().getMetadata().getSettings();
        } catch (GitKitException2 e) {
            return null;
        } catch (TranslatorException e) {
            return null;
        } finally {
            if (svn != null) {
                svn.close();
            }
        }
    }

    /**
     * Force-deletes every ref under refs/svn/ and returns true when at least one existed. IO
     * errors are wrapped.
     */
    private boolean deleteSvnRefs() {
        try {
            Repository gitP = openGitRepository();
            boolean deleted = false;
            try {
                for (String ref : (Set<String>) (Set) gitP.getAllRefs().keySet()) {
                    if (ref.startsWith("refs/svn/")) {
                        RefUpdate update = gitP.getRefDatabase().newUpdate(ref, true);
                        // Forced deletion removes the ref whatever it points at.
                        update.setForceUpdate(true);
                        update.delete();
                        deleted |= true;
                    }
                }
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            } finally {
                gitP.close();
            }
            return deleted;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns false when the SVN directory does not exist; otherwise it is deleted recursively and
     * true is returned.
     */
    private boolean deleteSvnDirectory() {
        RepositorySession svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
        try {
            File svnFolder = svn.getContext().getLayout().getSvnDir();
            if (!svnFolder.exists()) {
                return false;
            }
            com.miratra.svngitkit.core.internal.FileUtil.deleteRecursively(svnFolder);
            return true;
        } finally {
            svn.close();
        }
    }

    /**
     * Removes the whole svn section of the Git config when it is empty or holds only
     * pathnameencoding; otherwise only that one key is removed. The config is saved either way.
     */
    private void deleteSvnConfigOptions() {
        try {
            String encodingOptionName = "pathnameencoding";
            Repository gitP = openGitRepository();
            try {
                StoredConfig config = gitP.getConfig();
                Set<String> loadedOptions = config.getNames("svn", null);
                boolean singleOptionSet = loadedOptions.size() == 0
                        || loadedOptions.size() == 1 && loadedOptions.iterator().next().equals("pathnameencoding");
                if (singleOptionSet) {
                    config.unsetSection("svn", null);
                } else {
                    config.unset("svn", null, "pathnameencoding");
                }
                config.save();
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            } finally {
                gitP.close();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uses the URL scope when a URL is configured. Otherwise builds a local scope from the SVN
     * directory, the relative path to the repository directory and the location's SVN path as
     * branch prefix. The relative path is "." when empty.
     */
    @NotNull
    private Scope createRepositoryConfig(@NotNull GitSvnRepository ctx) {
        RepositoryLocation svnUrl = config.getSvnUrl();
        if (svnUrl != null) {
            return new SvnUrlMapping(svnUrl, null);
        }
        File svnFolder = ctx.getLayout().getRoot();
        File gitFolder = getRepositoryFile().getDirectory();
        String svnFolderPath = FileUtil.normalizePath(svnFolder.getAbsolutePath());
        String gitFolderPath = FileUtil.normalizePath(gitFolder.getAbsolutePath());
        String subgitFilePath;
        if (SVNPathUtil.isAncestor(svnFolderPath, gitFolderPath)) {
            subgitFilePath = FileUtil.getRelativePath(gitFolderPath, svnFolderPath);
        } else if (SVNPathUtil.isAncestor(gitFolderPath, svnFolderPath)) {
            subgitFilePath = FileUtil.getRelativePath(gitFolderPath, svnFolderPath);
        } else {
            subgitFilePath = gitFolderPath;
        }
        String relativePath = subgitFilePath.replace('/', File.separatorChar);
        String branchPrefix = location.getSvnPath();
        // A "." or "/" SVN path means the whole repository, passed as a null prefix.
        return com.miratra.svngitkit.core.internal.RepositoryLocation.create(svnFolder, relativePath.length() == 0 ? "." : relativePath, branchPrefix != null && !".".equals(branchPrefix) && !"/".equals(branchPrefix) ? branchPrefix : null);
    }

    public ConfigurationDelegate createConfigurator() {
        return new ConfigurationDelegate(this);
    }

    /**
     * With an auth provider, credentials are refreshed; when refresh returns true, pooled
     * connections are disposed before the new authentication manager is set. The pool is then
     * configured from the context and settings, with or without auth.
     */
    public void applyRepositoryConfig(@NotNull RepositorySession session, @Nullable SvnAuthProvider auth) {
        ISVNRepositoryPool pool = session.getContext().getRefMapper().getPool();
        if (auth != null) {
            boolean dispose = auth.refresh();
            ISVNAuthenticationManager manager = auth.getAuthManager();
            if (dispose) {
                pool.dispose();
            }
            pool.setAuthenticationManager(manager);
        }
        SvnRepositoryInitializer.configure(pool, getContext(), getGitConfig());
    }

    /**
     * Points refs/notes/commits, Git's default notes ref, at the mapping notes commit. Nothing
     * changes when the mapping ref does not exist, and any failure is only logged.
     */
    public void updateCommitNotes() {
        RepositorySession svn = null;
        try {
            svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
            GitSvnRepository ctx = svn.getContext();
            CommitId commit = ctx.findCommitIdOrNull(NoteMappingStore.MAPPING_REF);
            if (commit != null) {
                RefUpdate2.setRefWithLog(ctx, Ref2.fromName("refs/notes/commits"), commit,
                        true, NoteMappingStore.committerIdent(), "Update commit notes");
            }
        } catch (Throwable e) {
            Logger2.getInstance().error(e);
            return;
        } finally {
            if (svn != null) {
                svn.close();
            }
        }
    }

    /**
     * Reinstalls hooks when their class path directory is missing, or when the daemon version
     * check of the stored revision asks for it.
     */
    public void restoreHooksIfNeeded(UndoLog undoLog) throws TranslatorException {
        String hookPrefix = getGitConfig().getDaemon().getClasspath();
        File gitFolder = getContext().getDirectory();
        boolean hooksReinstallationRequired;
        if (ClassPath.exists(gitFolder, hookPrefix)) {
            hooksReinstallationRequired = BaseInstaller.checkDaemonVersion(ClassPath.readRevision(gitFolder, hookPrefix), hasHooks());
        } else {
            //hooks have not been installed yet
            hooksReinstallationRequired = true;
        }
        if (hooksReinstallationRequired) {
            installHooks(undoLog);
        }
    }

    /**
     * Walks history from now back to commitDate through the committer handler in a session closed
     * afterwards.
     */
    public void writeRevisionDate(Date commitDate, CommitHandler committerMode) {
        RepositorySession svn = null;
        try {
            svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
            org.tmatesoft.translator.chook.CommitWalker writer = new org.tmatesoft.translator.chook.CommitWalker(svn.getContext(), getGitDir());
            writer.setFromDate(new Date());
            writer.setToDate(commitDate);
            writer.walkHistory(committerMode);
        } finally {
            if (svn != null) {
                svn.close();
            }
        }
    }

    /**
     * Scans the commits of the mapped refs between commitDate and now in the given direction. The
     * elapsed time is logged even when the scan fails.
     */
    public void countCommitters(Date commitDate, SyncDirection direction, CommitHandler committerMode) {
        try {
            long start = System.currentTimeMillis();
            RepositorySession svn = null;
            try {
                svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
                GitSvnRepository ctx = svn.getContext();
                CommitScanner counter = new CommitScanner(ctx, getGitDir());
                counter.setCommitSource(getRefIndex(ctx, null));
                counter.setUntil(new Date());
                counter.setSince(commitDate);
                counter.setDirection(direction);
                counter.scan(committerMode);
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
                Logger2.getInstance().info("Completed counting committers in repository at '%s'; it took %s ms.", getGitDir(), Math.abs(System.currentTimeMillis() - start));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Switches the SVN remote to the configured URL. An unchanged URL returns early. The old UUID
     * comes from the stored settings, or else from the remote; when it is known, the new
     * repository must report the same UUID. The fetch state is then invalidated and the remote
     * entry rewritten with only the URL changed.
     */
    public void updateSvnUrl(@Nullable SvnAuthProvider auth) {
        try {
            RepositorySession svn = null;
            try {
                svn = openSession(HookOptions.DEFAULT, auth != null ? auth.getTunnelProvider() : null);
                GitSvnRepository ctx = svn.getContext();
                applyRepositoryConfig(svn, auth);
                //change only in default binding
                RemoteInfo binding = ctx.getRemoteConfig().getRemote(Location.SVN);
                RepositoryLocation oldUrl = binding.getUrl();
                RepositoryLocation newUrl = getGitConfig().getSvnUrl();
                if (newUrl == null) {
                    throw new LinkException(getGitDir(), "SVN repository URL is not specified in '%s'", getRepositoryFile().getConfigPath());
                }
                if (oldUrl.equals(newUrl)) {
                    return;
                }
                FetchState remote = ctx.getRemote(binding);
                String oldUuid;
                try {
                    if (false) {
                        throw (TranslatorException) null;
                    }
                    // The stored settings are read first; the remote is asked only when that
                    // fails, and an unknown UUID skips the identity check.
                    oldUuid = SvnRepositoryInitializer.readUuid(getContext().getSettings());
                } catch (TranslatorException e) {
                    try {
                        oldUuid = remote.resolveUuid(true);
                    } catch (GitKitException2 caught) {
                        oldUuid = null;
                    }
                }
                if (oldUuid != null) {
                    String newUuid = remote.openRepository(newUrl, true).getRepositoryUUID(true);
                    if (!oldUuid.equals(newUuid)) {
                        throw new LinkException(getGitDir(), "Unable to update SVN URL from '%s' to %s: old repository UUID %s is not equal to the new repository UUID %s", oldUrl, newUrl, oldUuid, newUuid);
                    }
                }
                // Cached fetch state of the old URL is dropped before the updated entry is saved.
                remote.invalidate();
                RemoteInfo updatedBinding = new RemoteInfo(binding.getName(), newUrl, binding.getLayout(),
                        binding.getOldUrl(), binding.getRewriteUuid(), binding.getOptions());
                RemoteConfig configurator = ctx.getRemoteConfig();
                configurator.setRemoteInfo(updatedBinding);
                configurator.save(ctx, ctx.getGitConfig(), ctx.getMetadata());
            } catch (TranslatorException e) {
                throw TranslatorException.wrap(e);
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Installs a JGit window cache with the location's stream threshold; zero or a negative value
     * leaves the current cache configuration. The JGit cache configuration is global to the
     * process.
     */
    private void configureWindowCache() {
        int streamFileThreshold = getLocation().getStreamFileThreshold();
        if (streamFileThreshold > 0) {
            WindowCacheConfig cacheConfig = new WindowCacheConfig();
            cacheConfig.setExposeStatsViaJmx(false);
            cacheConfig.setStreamFileThreshold(streamFileThreshold);
            cacheConfig.install();
        }
    }

    /**
     * Installs a default configuration, undoing configureWindowCache for the whole process.
     */
    private void resetWindowCache() {
        new WindowCacheConfig().install();
    }

    /**
     * Compares the full mappings of two layouts over the given revisions, with the location's log
     * window size and cancellation through the conflict policy. Library and SVN errors are
     * wrapped.
     */
    public String findDifference(org.tmatesoft.translator.chook.RepositoryLayout binding1, org.tmatesoft.translator.chook.RepositoryLayout binding2, long[] revisions, @NotNull ConflictPolicy conflictPolicy) {
        try {
            RepositorySession svn = null;
            try {
                File repositoryRoot = getContext().getRepositoryRoot();
                SvnAuthProvider configuredAuth = getContext().getSyncAuth();
                // The context's sync credentials win; otherwise a provider is built from the
                // repository root, settings, location and stored credentials.
                SvnAuthProvider authManager = configuredAuth != null ? configuredAuth
                        : SvnAuthProvider.create(repositoryRoot, config, getLocation(), getContext().getAuthStorage());
                svn = openSession(HookOptions.DEFAULT, authManager != null ? authManager.getTunnelProvider() : null);
                applyRepositoryConfig(svn, authManager);
                FetchState remote = getSvnRemote(svn);
                return SyncHelper.findFirstDifference(svn.getContext(),
                        remote,
                        binding1.getFullMapping(),
                        binding2.getFullMapping(),
                        revisions,
                        location.getLogWindowSize(),
                        conflictPolicy);
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null unless rebuilding. Otherwise it wraps the ref lock strategy so that only branch
     * refs matched by the full mapping get an expected commit; every other ref gets null.
     */
    @Nullable
    private RefStrategy createRevisionCache(boolean useCache) {
        try {
            if (!useCache) {
                return null;
            }
            BranchInfo srcLayout = getLocation().getLayout().getFullMapping();
            final Set<Ref2> branches = new HashSet<Ref2>();
            RepositorySession svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
            try {
                for (Ref2 ref : SyncHelper.listBranchRefs(svn.getContext())) {
                    //skip irrelevant refs in repository mirror
                    if (srcLayout.findMatching(ref) != null) {
                        branches.add(ref);
                    }
                }
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svn != null) {
                    svn.close();
                }
            }

            final RefStrategy delegate = RefUpdater.createRefLockFactory(getGitDir(), getSettings(), getLocation().isCleanStaleRefLocks());
            return new RefStrategy() {
                @Override
                public CommitId getExpectedCommit(Ref2 ref) {
                    // Refs outside the branch set captured at creation get no expected commit.
                    return !branches.contains(ref) ? null : delegate.getExpectedCommit(ref);
                }
            };
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null when reading fails with a translator error, which is logged.
     */
    public String getDescription() {
        RepositorySession svn = null;
        try {
            svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
            return DescriptionStore.read(svn.getContext().getRepository());
        } catch (TranslatorException e) {
            Logger2.getInstance().error(e);
            return null;
        } finally {
            if (svn != null) {
                svn.close();
            }
        }
    }

    /**
     * A translator error while writing is logged and the description stays unchanged.
     */
    public void setDescription(String description) {
        RepositorySession svn = null;
        try {
            svn = openSession(HookOptions.DEFAULT, (ISVNTunnelProvider) null);
            DescriptionStore.write(svn.getContext().getRepository(), description);
        } catch (TranslatorException e) {
            Logger2.getInstance().error(e);
            return;
        } finally {
            if (svn != null) {
                svn.close();
            }
        }
    }

    /**
     * Handles layout changes that add bindings. It finds the first revision touching a binding
     * that the stored remote layout lacks. Returns -1 when there are no new bindings or no such
     * revision.
     */
    public long findRevisionGap(long lastRevision, @Nullable SvnAuthProvider authManager,
                                @NotNull ConflictPolicy conflictPolicy) {
        try {
            RepositorySession svn = openSession(HookOptions.DEFAULT, authManager == null ? null : authManager.getTunnelProvider());
            try {
                applyRepositoryConfig(svn, authManager);
                Collection<RemoteInfo> remotes = svn.getContext().getRemoteConfig().getAllRemotes();
                // Exactly one remote is expected; the check fails otherwise.
                Log.check(remotes.size() == 1);
                RemoteInfo remote = remotes.iterator().next();
                FetchState svnBinding = svn.getContext().getRemote(remote);
                LocationOptions location = getLocation();
                BranchInfo updatedMapper = location.getLayout().getFullMapping();
                BranchInfo existingMapper = remote.getLayout();
                Collection<BranchBinding> unfetchedRefs = new ArrayList<BranchBinding>();
                // Bindings present in the updated layout but absent from the stored one are the
                // ones never fetched.
                unfetchedRefs.addAll(updatedMapper.getAllRefs());
                unfetchedRefs.removeAll(existingMapper.getAllRefs());

                if (unfetchedRefs.size() == 0) {
                    return -1;
                }

                long gapRevision = SyncHelper.findFirstMatchingRevision(svn.getContext(),
                        svnBinding,
                        unfetchedRefs,
                        location.getLogWindowSize(),
                        conflictPolicy);
                if (gapRevision == -1) {
                    return -1;
                }
                // Rolls back to just before the later of the gap and the last revision, never
                // below 0. For example, gap 30 and last 25 gives 29.
                long roll = Math.max(gapRevision, lastRevision) - 1;
                return roll < 0 ? 0 : roll;
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            } finally {
                svn.close();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @NotNull
    public RefNameCodec getOptionsBinding() {
        return getBinding(getLocation());
    }

    /**
     * No ref prefix gives the identity codec; otherwise names are mapped with the prefix, and
     * pattern errors are rewrapped.
     */
    @NotNull
    public static RefNameCodec getBinding(LocationOptions location) {
        try {
            String refPrefix = location.getRefPrefix();
            try {
                return refPrefix == null ? RefNameBindings.IDENTITY : RefNameBindings.withPrefix(refPrefix);
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The ref names of hook records and unsynced commits are the names stored in the Git
     * repository; the core works with the names they stand for. The location's ref name codec
     * (the ref whitespace replacement) maps between the two.
     */
    @NotNull
    public static Ref2 mapToRefName(@NotNull RefNameCodec binding, @NotNull Ref2 ref) {
        return Ref2.fromName(binding.toPath(ref).getName());
    }

    @NotNull
    public static Ref2 mapToGitRef(@NotNull RefNameCodec binding, @NotNull Ref2 ref) {
        return binding.fromPath(BranchName.of(ref.getName()));
    }

    // The members under the names the 006 install/rebuild jobs call them (sync.GitSyncCommand,
    // repository.RebuildTask, sync.RepositorySync, hook2.BaseInstaller are twins of one flow).

    @NotNull
    public RepositoryKey getGitDirectory() {
        return getGitDir();
    }

    public LocationOptions getSvnLocation() {
        return getLocation();
    }

    @Nullable
    public File getHooksDirectory() {
        return getLocation().getHooksDirectory();
    }

    public String getSummary() {
        return getDescription();
    }

    /**
     * Both names delegate to checkRepositoryPath, so a path mismatch throws LinkException rather
     * than returning false.
     */
    public boolean matchesSettings(RepositoryInfo mirrorPath) {
        return checkRepositoryPath(mirrorPath);
    }

    public boolean hasConfiguration(RepositoryInfo mirrorPath) {
        return checkRepositoryPath(mirrorPath);
    }

    public void applyConfig(boolean initHook, @Nullable GitSvnSettings storedSettings, @Nullable File oldConfigFile) {
        writeHookConfig(initHook, storedSettings, oldConfigFile);
    }

    public void updateMetadata(boolean initHook, @Nullable GitSvnSettings storedSettings, @Nullable File oldConfigFile) {
        writeHookConfig(initHook, storedSettings, oldConfigFile);
    }

    public boolean isValidRepository() {
        return isInitialized();
    }

    public void createRepository() {
        createGitRepository();
    }

    public FileBackup backup() {
        return getSvnLayout();
    }

    /**
     * Only runs the minimal revision consistency check; no settings are reread.
     */
    public void reloadSettings() {
        checkMinimalRevision();
    }

    /**
     * Validation only; nothing is stored.
     */
    public void setStartRevision(long maxSvnRevision, boolean disallowRepositoryMirror) {
        validateRepositoryLayout(maxSvnRevision, disallowRepositoryMirror);
    }

    public void resetToRevision(long revision, @Nullable SvnAuthProvider auth, boolean replay, boolean resetReferences) {
        resetTo(revision, auth, replay, resetReferences);
    }

    public UnsyncedBranch findSvnCommit(@NotNull String branchName, boolean reset) {
        return findUnsynced(branchName, reset);
    }

    public UnsyncedBranch saveCommit(@NotNull UnsyncedBranch branch) {
        return createBackup(branch);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets callers write "throw sneakyThrow(e)" in methods without a
        // throws clause. Erasure makes the cast a no-op at runtime, so the original exception,
        // checked or not, propagates unwrapped. The declared return type only satisfies the
        // compiler, and the method never returns.
        throw (T) thrown;
    }

    /**
     * The refs of the Git repository that the layout maps, with the given ref updates applied, as
     * the ref index of the push graph (buildRefIndex over loadRefSnapshot), under the name 004
     * chook.LocationReport asks its translation session for it.
     */
    @NotNull
    public RefIndex getRefIndex(@NotNull GitSvnRepository svn, @Nullable List<CommitRecord> commits) {
        return buildRefIndex(svn, loadRefSnapshot(svn, commits));
    }
}
