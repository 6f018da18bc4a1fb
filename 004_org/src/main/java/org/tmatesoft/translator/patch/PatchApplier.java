/*
 * Applies an SVN-format patch index to a SubGit-configured Git repository and records the result
 * as a new commit under a caller-chosen reference. The static factory finds the repository
 * configuration, requires exactly one SVN location, and builds an instance; setters then adjust
 * message, idents, selected paths and conflict handling. apply() checks the repository root,
 * requires the patch to touch exactly one branch and validates the reference, then walks the patch
 * tree. While walking, a FileEditorFactory is opened on the branch node, each node's SvnPatch is
 * applied in temporary working-copy directories through WorkingCopyPatchContext, and on leaving
 * the branch either the conflicts are reported or a commit is written. The session, fetch state
 * and branch mappings are created lazily and cached; apply() releases the session and fetch state
 * in its finally block.
 */
package org.tmatesoft.translator.patch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.filter.FileEditorFactory;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.internal.properties.DirectoryEntry;
import com.miratra.svngitkit.core.internal.properties.WorkItem;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefUpdate2;
import com.miratra.svngitkit.core.fetch.RepositorySession;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.TreeNode;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNURLUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileListUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc.patch.SVNPatchTargetInfo;
import org.tmatesoft.svn.core.internal.wc2.ng.SvnDiffCallback;
import org.tmatesoft.svn.core.internal.wc2.patch.SvnPatch;
import org.tmatesoft.svn.core.internal.wc2.patch.SvnPatchTarget;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc2.ISvnPatchHandler;
import org.tmatesoft.translator.applypatch.ApplyPatchCommand;
import org.tmatesoft.translator.cli.InstallProcess;
import org.tmatesoft.translator.config.ConfigSection;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.ProjectContext;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.hook2.HookOptions;
import org.tmatesoft.translator.hook2.NoteMappingStore;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.repository.SyncContext;
import org.tmatesoft.translator.util.AuthErrors;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.TranslatorException;

public class PatchApplier {

    /**
     * Used by getCommitMessage whenever no message was set or it was set to null.
     */
    public static final String DEFAULT_MESSAGE = "Patch applied.";
    /**
     * Quoted in the error raised for Copied and Moved patch operations, as the command to
     * regenerate a patch that this class can apply.
     */
    public static final String DIFF_COMMAND = "svn diff --git --show-copies-as-adds";

    /**
     * Locates the repository configuration from the given file, loads it for the platform and
     * delegates. A null repositoryRoot is allowed; the root is then resolved from the fetch state
     * the first time getRepositoryRoot is called.
     */
    public static PatchApplier applyFromFile(@Nullable RepositoryLocation repositoryRoot, @NotNull SVNRevision svnRevision, @NotNull Ref2 ref, @NotNull File subgitFile, @NotNull Platform2 platform) throws TranslatorException {
        return applyForRepository(repositoryRoot, svnRevision, ref, RepositoryLocator.locateRepository(subgitFile).load(platform));
    }

    /**
     * Rejects repositories that have neither an active nor a legacy configuration, and SyncContext
     * (local mirror) configurations, before any settings are read.
     */
    private static PatchApplier applyForRepository(@Nullable RepositoryLocation repositoryRoot, @NotNull SVNRevision svnRevision, @NotNull Ref2 ref, @NotNull AbstractRepositoryConfigurator repositoryConfig) throws TranslatorException {
        if (!repositoryConfig.hasActiveConfig() && !repositoryConfig.hasLegacyConfig()) {
            throw AuthErrors.error("'%s' is not a SubGit configured repository.", repositoryConfig.getDirectory());
        }

        if (repositoryConfig instanceof SyncContext) {
            throw AuthErrors.error("Patch applying is not supported for local mirror mode.");
        }

        final RepositoryInfo configLocator = repositoryConfig.getSettings();

        // The primary config file is preferred; the run config file is tried only when the first
        // is not a regular file, and an error follows if neither exists.
        File configFile = configLocator.getConfigFile();
        if (!configFile.isFile()) {
            configFile = configLocator.getRunConfigFile();
        }
        if (!configFile.isFile()) {
            throw AuthErrors.error("Cannot find config file for repository at '%s'.", repositoryConfig.getDirectory());
        }

        return applyForConfig(repositoryRoot, svnRevision, ref, repositoryConfig,
                SettingsLoader.loadFromSource(new ConfigSection(configLocator, ProjectContext.openGitConfig(configFile, repositoryConfig.getDirectory()))));
    }

    /**
     * Both zero and more than one configured SVN location fail the size check, so the single
     * iterator element below always exists.
     */
    private static PatchApplier applyForConfig(@Nullable RepositoryLocation repositoryRoot, @NotNull SVNRevision svnRevision, @NotNull Ref2 ref, @NotNull AbstractRepositoryConfigurator repositoryConfig, @NotNull SvnGitSettings launchConfig) throws TranslatorException {
        final Set<LocationOptions> refNames = launchConfig.getRepositories();

        if (refNames.size() != 1) {
            throw AuthErrors.error("Patch applying is not supported for repositories with multiple SVN URL specified.");
        }

        final TranslationLocation repository = repositoryConfig.createLocation(launchConfig, refNames.iterator().next());

        return new PatchApplier(repository, repositoryRoot, svnRevision, ref);
    }

    @NotNull
    private final TranslationLocation repository;
    @NotNull
    private final Ref2 ref;

    /**
     * Passed to the daemon fetch in ensureTranslated.
     */
    @NotNull
    private SyncListener mode;
    /**
     * Polled through checkCancelled before and between the expensive steps, so a cancellation
     * stops the work at the next check.
     */
    @NotNull
    private ConflictPolicy progress;
    /**
     * Receives every progress, conflict and result report; defaults to a no-op reporter.
     */
    @NotNull
    private PatchReporter listener;
    /**
     * When null, getRepositoryRoot resolves the root once and stores it here; a caller-supplied
     * value is used as is.
     */
    @Nullable
    private RepositoryLocation repositoryRoot;

    /**
     * Both mappings are built on first use by getBranchStore and getTagStore and then reused.
     */
    private BranchInfo branchStore;
    private BranchInfo tagStore;
    /**
     * Created by getSession and getLocation and cleared together in releaseSession, so a later
     * call starts with a fresh session and a fresh fetch state.
     */
    private RepositorySession session;
    private FetchState baseLocation;
    private String commitMessage;
    private String authorIdent;
    private String committerIdent;

    /**
     * failOnConflict turns reported conflicts into an exception; checkRoot makes apply compare a
     * supplied root with the resolved one.
     */
    private boolean failOnConflict;
    private boolean checkRoot;

    /**
     * Added to the configured exclude paths in createPatchOptions when the patch is applied, so
     * setting it after construction but before apply takes effect.
     */
    @NotNull
    private List<String> selectedPaths;

    /**
     * BASE, HEAD or a number; decides whether ensureTranslated fetches and which base revision
     * resolveRevision returns.
     */
    private final SVNRevision revision;

    /**
     * Reporter, selected paths, sync listener and conflict policy start as neutral defaults so the
     * setters are optional.
     */
    private PatchApplier(@NotNull TranslationLocation repository, @Nullable RepositoryLocation repositoryRoot, @NotNull SVNRevision svnRevision, @NotNull Ref2 ref) {
        this.repository = repository;
        this.repositoryRoot = repositoryRoot;
        this.revision = svnRevision;
        this.ref = ref;

        listener = PatchReporter.NO_OP;
        selectedPaths = Collections.emptyList();
        mode = SyncListener.EMPTY_LISTENER;
        progress = ConflictPolicy.DEFAULT;
    }

    public void setCommitMessage(@Nullable String commitMessage) {
        this.commitMessage = commitMessage;
    }

    public void setAuthor(@Nullable String author) {
        this.authorIdent = author;
    }

    public void setCommitter(@Nullable String committer) {
        this.committerIdent = committer;
    }

    public void setSelectedPaths(@NotNull List<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
    }

    public void setFailOnConflict(boolean failOnConflict) {
        this.failOnConflict = failOnConflict;
    }

    public void setCheckRoot(boolean checkSvnUrl) {
        this.checkRoot = checkSvnUrl;
    }

    public void setListener(@NotNull PatchReporter listener) {
        this.listener = listener;
    }

    public void setProgress(@NotNull ConflictPolicy progress) {
        this.progress = progress;
    }

    /**
     * Safe to call repeatedly: it does nothing once the session is null.
     */
    private void releaseSession() {
        if (session != null) {
            session.close();
            session = null;
            baseLocation = null;
        }
    }

    @SneakyThrows
    public void apply(@NotNull PatchIndex patches) {
        progress.checkCancelled();
        try {
            try {
                // The comparison runs only when a root was supplied and checking was enabled;
                // otherwise a supplied root is trusted by the later path computations.
                if (repositoryRoot != null && checkRoot) {
                    final RepositoryLocation resolvedRepositoryRoot = resolveRepositoryRoot();
                    if (!repositoryRoot.equals(resolvedRepositoryRoot)) {
                        throw AuthErrors.error("Wrong SVN repository root specified, the correct repository root for '%s' is '%s'.", repository.getGitDir(), resolvedRepositoryRoot);
                    }
                }

                final Collection<BranchBinding> branches = collectBranches(patches);
                // Empty when the configured SVN URL is not under the root or when the patch
                // touches no known branch.
                if (branches.size() == 0) {
                    return;
                }

                // A single commit can only target one branch, so every touched branch path is
                // listed in the error, one per tab-indented line.
                if (branches.size() > 1) {
                    final StringBuilder branchesString = new StringBuilder();
                    for (final BranchBinding currentBranch : branches) {
                        branchesString.append('\t');
                        branchesString.append(currentBranch.getPath());
                        branchesString.append('\n');
                    }
                    throw AuthErrors.error("Cannot apply patch to\n\t%s :\nit changes more than one branch:\n%s",
                            repository.getGitDir(),
                            branchesString.toString());
                }

                // Runs after the branch count check, so a bad reference is reported only for
                // patches that would otherwise be applied.
                checkReference(ref);

                applyBranches(patches);
            } catch (GitKitException2 e) {
                throw TranslatorException.wrapCause(e);
            }
        } finally {
            // Runs on every exit, including the early return and errors, so the session opened by
            // the checks is always closed.
            releaseSession();
        }
    }

    /**
     * Three rejections in turn: the reference already resolves to a commit, its translated name
     * matches a branch or full layout mapping, or it starts with a reserved prefix; for example
     * refs/svn/x is rejected by the last loop.
     */
    @SneakyThrows
    private void checkReference(Ref2 ref) {
        if (getSession().getRepository().findCommitId(ref, true) != null) {
            throw AuthErrors.error("Cannot apply patch to\n\t%s :\nreference '%s' already exists in the repository.",
                    repository.getGitDir(),
                    ref);
        }

        final RepositoryLayout layout = repository.getLocation().getLayout();
        // The reference is turned into a path and back into a Ref2 so the layout patterns are
        // matched against the same name form they were built for.
        final Ref2 refObjectId = Ref2.fromName(getSession().getRepository().getUrlProviderChecked().toPath(ref).getName());
        final BranchInfo branchStore = layout.buildMapping();
        final BranchInfo tagStore = layout.buildFullMapping();

        if (branchStore.findMatching(refObjectId) != null
                || tagStore.findMatching(refObjectId) != null) {
            throw AuthErrors.error("Cannot apply patch to\n\t%s :\nreference '%s' may interfere %s operations because of its name.",
                    repository.getGitDir(),
                    ref,
                    Version.getInstance().getName());
        }

        final String[] refPrefixes = new String[]{
                "refs/subgit/",
                "refs/svn/"
        };
        for (final String refPrefix : refPrefixes) {
            if (ref.getName().startsWith(refPrefix)) {
                throw AuthErrors.error("Cannot apply patch to\n\t%s :\nreference name shouldn't start with '%s'.",
                        repository.getGitDir(),
                        refPrefix);
            }
        }
    }

    /**
     * The configured SVN URL is made relative to the repository root, and the patch index looks up
     * the branches under that prefix in the branch mapping.
     */
    @SneakyThrows
    private Collection<BranchBinding> collectBranches(@NotNull PatchIndex patches) {
        final RepositoryLocation url = getRepositoryUrl();
        // A URL outside the root yields no branches, which makes apply return without doing
        // anything.
        if (!SVNURLUtil.isAncestor(getRepositoryRoot().toSvnUrl(), url.toSvnUrl())) {
            return Collections.emptyList();
        }

        try {
            final String relativePath = PathUtils.relativePath(getRepositoryRoot(), url);
            return patches.findEntries(getBranchStore(), relativePath);
        } catch (PatternException e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    /**
     * Walks the patch tree depth first, opening an editor when a branch node is entered, applying
     * each node's patch relative to that branch, and committing or reporting conflicts when the
     * branch node is left. Temporary directories are removed in the finally block.
     */
    @SneakyThrows
    private void applyBranches(@NotNull PatchIndex patches) {
        progress.checkCancelled();

        File tempDir = null;
        File tempWcDir = null;

        try {
            final GitSvnRepository session = getSession().getRepository();
            final FetchState location = getLocation();

            // Built before ensureTranslated, from the fetch state's exclude, skip and include
            // paths plus the selected paths.
            final PathFilter patchOptions = createPatchOptions(session, location);
            // May fetch new revisions through the daemon, so the branch content read below
            // reflects the requested revision.
            ensureTranslated(location);

            // These four metadata flags are read once and passed to every FileEditorFactory opened
            // during the walk.
            final GitConfigFile config = session.getMetadata();
            final boolean ignoreDeletes = config.includeLabels();
            final boolean ignoreRenames = config.includeProperties();
            final boolean handleCaseOnRename = config.includeExternals();
            final boolean appendEol = config.includeAll();

            final PatchNode root = patches.getRoot();
            final RepositoryLocation currentUrl = getRepositoryUrl();
            // Node paths are relativized against this prefix so that branch lookups see paths
            // inside the mirrored SVN location.
            final String currentPrefix = PathUtils.relativePath(getRepositoryRoot(), currentUrl);

            // This mapping resolves node paths to branch bindings throughout the walk.
            final BranchInfo branchStore = getTagStore();

            FileEditorFactory editor = null;
            BranchBinding currentBranch = null;
            // Stays -1 until a branch node is entered, where resolveRevision sets it for both
            // opening the editor and committing.
            long baseTranslatedRevision = -1;

            ISvnPatchHandler handler = createHandler();

            final String tempRoot = System.getProperty("java.io.tmpdir");
            try {
                // The working-copy directory is nested inside the temporary directory;
                // applyPatchTo empties both before each node's patch.
                tempDir = SVNFileUtil.createUniqueDir(new File(tempRoot), "patch", "tmp", false);
                tempWcDir = SVNFileUtil.createUniqueDir(tempDir, "patch", "wc", false);
            } catch (SVNException e) {
                throw TranslatorException.wrapCause(e);
            }

            // conflicts holds the paths with rejects for the current branch and is cleared on
            // branch entry; patchedPaths grows across the whole walk and is handed to
            // SvnPatchTarget on every application.
            final List<String> conflicts = new ArrayList<String>();
            final List<SVNPatchTargetInfo> patchedPaths = new ArrayList<SVNPatchTargetInfo>();

            final WorkingCopyPatchContext patchContext = new WorkingCopyPatchContext(session, tempWcDir, tempDir);

            // Set when a replaced entry is entered; because no path was pushed for it, its exit
            // skips closeDirectory.
            boolean isReplace = false;

            progress.checkCancelled();
            listener.startRepository(repository);

            // each node is pushed twice: it is popped once when entering and once when leaving its subtree
            final Stack<PatchNode> hierarchyStack = new Stack<PatchNode>();
            // Example trace for a root with one child c: the stack goes [root, root], pop root
            // with root on top so it is entered and [root, c, c] results; pop c, enter; pop c,
            // root on top so c is left; pop root on an empty stack, so root is left.
            hierarchyStack.push(root);
            hierarchyStack.push(root);
            while (hierarchyStack.size() > 0) {
                progress.checkCancelled();

                final PatchNode node = hierarchyStack.pop();
                // Null for nodes outside the configured location; such nodes are never matched to
                // a branch.
                final String relative = PathUtils.isAncestorPath(node.getPath(), currentPrefix, false)
                        ? PathUtils.relativize(currentPrefix, node.getPath())
                        : null;
                final BranchBinding possibleBranch = relative == null
                        ? null
                        : branchStore.findBinding(relative);

                // The entering copy is popped while its twin is still on top; after the children
                // were pushed above the twin, the twin is popped with another node or nothing
                // beneath it, which marks the exit.
                final boolean isFinished = hierarchyStack.size() == 0 || hierarchyStack.peek() != node;
                if (isFinished) {
                    // Leaving the branch node itself: with conflicts nothing is committed,
                    // otherwise the edited tree becomes the commit.
                    if (possibleBranch != null) {
                        assert editor != null;
                        assert possibleBranch.equals(currentBranch);
                        if (conflicts.size() > 0) {
                            listener.reportConflicts(repository, conflicts);
                            // The conflicts are always reported first; this flag only decides
                            // whether the walk then stops with an error.
                            if (failOnConflict) {
                                throw AuthErrors.error("Conflicts happened while applying patch to repostiory '%s'", repository.getContext().getDirectory());
                            }
                        } else {
                            // A null tree from the work item is replaced by a freshly written
                            // empty directory tree, so the commit always has a tree id.
                            CommitId tree = editor.getWorkItem().getConflict();
                            if (tree == null) {
                                tree = new DirectoryEntry().writeTree(session);
                            }

                            progress.checkCancelled();
                            // Returns null when the tree equals that of the branch commit at the
                            // base revision, which is reported as an empty result instead of an
                            // applied one.
                            final CommitId commitId = commitBranch(session, location, ref, currentBranch, baseTranslatedRevision, tree);
                            if (commitId == null) {
                                listener.reportEmpty(repository);
                            } else {
                                listener.reportApplied(repository, ref, commitId);
                            }
                        }

                        // Clearing the editor and branch means nodes visited later are not edited
                        // until another branch node is entered.
                        editor.close();

                        editor = null;
                        currentBranch = null;
                    } else if (currentBranch != null) {
                        if (patchOptions.isSkipping()) {
                            patchOptions.popSkip();
                        } else {
                            if (isReplace) {
                                isReplace = false;
                                continue;
                            }

                            editor.closeDirectory();
                        }
                    }
                } else {
                    // Each child is pushed twice, one copy for entering and one for leaving its
                    // subtree.
                    final Collection<PatchNode> children = node.getChildren();
                    for (final PatchNode child : children) {
                        hierarchyStack.add(child);
                        hierarchyStack.add(child);
                    }

                    // Entering a branch root: a new editor is opened at the base revision, e.g.
                    // revision number 120 opens with 121 as the new and 120 as the base revision.
                    if (possibleBranch != null) {
                        currentBranch = possibleBranch;

                        progress.checkCancelled();
                        editor = new FileEditorFactory(session, location, patchOptions, ignoreDeletes, ignoreRenames, handleCaseOnRename, appendEol);
                        editor.setFirstFetch(false);

                        baseTranslatedRevision = resolveRevision(location, revision);
                        editor.openFromRevision(possibleBranch, baseTranslatedRevision + 1, possibleBranch, baseTranslatedRevision);

                        final SvnPatch patch = node.getPatch();

                        // Conflict paths are collected per branch, so earlier branches' entries
                        // must not count against this one.
                        conflicts.clear();

                        progress.checkCancelled();
                        final TreeNode baseDirState = editor.getWorkItem().getResult();

                        // The branch root's own patch is applied with the empty path, meaning the
                        // branch directory itself.
                        patchContext.setPropsOnly(false);
                        patchContext.setState(editor.getWorkItem(), baseDirState, "", node.getPath());
                        applyPatchTo(patches, tempWcDir, tempDir, handler, patchedPaths, patchContext, node.getPath(), patch, conflicts);
                    } else if (currentBranch != null) {
                        final String path = currentBranch.getRelativePath(relative);
                        final String name = node.getName();
                        editor.getWorkItem().seek(name);

                        final TreeNode baseState = editor.getWorkItem().getResult();

                        final SvnPatch patch = node.getPatch();
                        // Added and Deleted always replace the entry. Modified and Unchanged
                        // replace it when the base is missing and of file kind, or when the node
                        // has no children in the patch tree and at least one hunk. Copied and
                        // Moved are rejected with the regeneration hint.
                        final boolean replaceEntry;
                        if (patch == null) {
                            replaceEntry = false;
                        } else {
                            switch (patch.getOperation()) {
                                case Added:
                                case Deleted:
                                    replaceEntry = true;
                                    break;

                                case Modified:
                                case Unchanged:
                                    if (baseState.isMissing()) {
                                        replaceEntry = baseState.getKind().isFile();
                                    } else {
                                        replaceEntry = children.size() > 0
                                                ? false
                                                : patch.getHunks() != null && patch.getHunks().size() > 0;
                                    }
                                    break;

                                case Copied:
                                case Moved:
                                    throw AuthErrors.error("Unsupported patch format: moves and copies are not supported.\nTry to re-generate SVN patch with\n\t%s\ncommand.", DIFF_COMMAND);

                                default:
                                    throw TranslatorException.of("Unsupported patch operation: %s", patch.getOperation());
                            }
                        }

                        // Once skipping has started, every descendant is skipped too; an excluded
                        // path starts a new skip level. Each skipNode here is matched by a popSkip
                        // on the node's exit.
                        if (patchOptions.isSkipping()) {
                            patchOptions.skipNode();
                        } else if (patchOptions.isExcluded(currentBranch, path, replaceEntry)) {
                            patchOptions.skipNode();
                        } else {
                            final WorkItem treeBuilder = editor.getWorkItem();
                            // A replaced entry is written as a whole at this level, so the editor
                            // only descends with pushPath into entries that are not replaced.
                            if (replaceEntry) {
                                isReplace = true;
                            } else {
                                editor.pushPath(name);
                                isReplace = false;
                            }

                            // The patch is left out only for a deletion of a replaced entry on an
                            // ignored path; other cases are applied, with only properties applied
                            // when the entry is not replaced and its path is ignored.
                            if (patch == null || !replaceEntry || patch.getOperation() != SvnDiffCallback.OperationKind.Deleted || !patchOptions.isIgnored(currentBranch, path, false)) {
                                patchContext.setPropsOnly(!replaceEntry && patchOptions.isIgnored(currentBranch, path, false));
                                patchContext.setState(treeBuilder, baseState, path, node.getPath());
                                applyPatchTo(patches, tempWcDir, tempDir, handler, patchedPaths, patchContext, node.getPath(), patch, conflicts);
                            }
                        }
                    }
                }
            }

            // Gets the conflict list of the last branch visited, because the list is cleared each
            // time a branch is entered.
            listener.finishRepository(repository, conflicts);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        } catch (UncheckedIOException e) {
            throw TranslatorException.wrapCause(e);
        } finally {
            // Both directories are removed even when applying or committing failed; a failed
            // creation leaves the field null and nothing is deleted.
            if (tempDir != null) {
                SVNFileUtil.deleteAll(tempDir, true);
            }
            if (tempWcDir != null) {
                SVNFileUtil.deleteAll(tempWcDir, true);
            }
        }
    }

    /**
     * BASE never fetches, HEAD always fetches, and a number fetches when the latest fetched
     * revision is at most zero or below it: with 100 fetched, 120 fetches and 90 does not.
     */
    @SneakyThrows
    private void ensureTranslated(FetchState location) {
        progress.checkCancelled();

        final boolean translateNow;
        final long translatedRevision;
        if (revision == SVNRevision.BASE) {
            translateNow = false;
            translatedRevision = -1;
        } else if (revision == SVNRevision.HEAD) {
            translateNow = true;
            translatedRevision = -1;
        } else {
            translatedRevision = location.getLatestFetchedRevision();
            final long requestedRevision = revision.getNumber();

            translateNow = translatedRevision <= 0 || translatedRevision < requestedRevision;
        }

        if (translateNow) {
            progress.checkCancelled();

            listener.fetchRevisions(repository, translatedRevision, revision.getNumber());

            // Fetching needs the configuration file; without it the error tells the user how to
            // enable synchronization.
            if (!repository.getContext().getSettings().getConfigFile().isFile()) {
                throw translationDisabled(repository.getContext().getDirectory());
            }

            DaemonClient.create(repository.getContext().getDirectory(), repository.getSystemReader(), ApplyPatchCommand.APPLY_PATCH_PROCESS.getName())
                    .fetch(mode);
        }
    }

    /**
     * Builds the message from the product script name, the install command name and the directory
     * path, quoted when needed, so the user gets a runnable command line.
     */
    @NotNull
    private TranslatorException translationDisabled(File xmlFile) {
        return AuthErrors.error("Translation is disabled for '%s' repository.\nRun\n\t%s %s %s\nto enable synchronization.",
                xmlFile,
                Version.getInstance().getScriptName(),
                InstallProcess.runHooks().getDefinition().getName(),
                ConsolePrinter.quoteIfNeeded(xmlFile.getAbsolutePath()));
    }

    /**
     * The handler ignores its arguments and returns false for every target it is asked about.
     */
    @NotNull
    private ISvnPatchHandler createHandler() {
        return (path, patchedPath, rejectPath) -> false;
    }

    /**
     * A valid revision number is returned unchanged; BASE and HEAD both map to the latest fetched
     * revision, which after ensureTranslated includes any revisions fetched for HEAD.
     */
    @SneakyThrows
    private long resolveRevision(@NotNull FetchState location, SVNRevision revision) {
        progress.checkCancelled();

        if (SVNRevision.isValidRevisionNumber(revision.getNumber())) {
            return revision.getNumber();
        }

        assert revision == SVNRevision.BASE || revision == SVNRevision.HEAD;

        try {
            return location.getLatestFetchedRevision();
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    /**
     * Does nothing for a null patch. Otherwise both temporary directories are emptied, the patch
     * is applied against the base state held by patchContext, text and property changes are
     * installed, and the node path goes either into conflicts or into the index's ignored paths.
     */
    @SneakyThrows
    private void applyPatchTo(@NotNull PatchIndex index, @NotNull File wcDir, @NotNull File tempDir, @NotNull ISvnPatchHandler handler, @NotNull List<SVNPatchTargetInfo> patchedPaths, @NotNull WorkingCopyPatchContext patchContext, @NotNull String contextPath, @Nullable SvnPatch patch, @NotNull Collection<String> conflicts) {
        progress.checkCancelled();

        if (patch != null) {
            try {
                clearDirectory(wcDir);
                clearDirectory(tempDir);

                listener.startBranch(repository, contextPath);

                patchContext.setPatch(patch);
                final SvnPatchTarget target = SvnPatchTarget.applyPatch(
                        patch,
                        wcDir,
                        0,
                        patchedPaths,
                        patchContext, false,
                        true,
                        handler);

                // Filtered targets are neither installed nor recorded; skipped targets are not
                // installed but may still add rejects below.
                if (!target.isFiltered()) {
                    final SVNPatchTargetInfo targetInfo = new SVNPatchTargetInfo(
                            target.getAbsPath(),
                            target.isAdded(),
                            target.isDeleted());

                    if (!target.isSkipped()) {
                        // Text is installed for content changes, additions, deletions and moves,
                        // so a properties-only change does not rewrite the file.
                        if (target.hasTextChanges() || target.isAdded() || target.getMoveTargetAbsPath() != null || target.isDeleted()) {
                            target.installPatchedTarget(wcDir, false, patchContext, patchedPaths);
                        }
                        // Property changes are not installed on a deleted target, since nothing
                        // remains to carry them.
                        if (target.hasPropChanges() && !target.isDeleted()) {
                            target.installPatchedPropTarget(false, patchContext);
                        }

                        patchedPaths.add(targetInfo);
                    }
                }

                // A text or property reject marks the whole node path as conflicting, which
                // prevents the branch commit when the branch node is left.
                if (target.hadRejects() || target.hadPropRejects()) {
                    conflicts.add(contextPath);

                    listener.reportFailure(repository, contextPath, target.hadRejects(), target.hadPropRejects());
                } else {
                    index.addIgnoredPath(contextPath);

                    listener.ignoreBranch(repository, contextPath);
                }
            } catch (SVNException e) {
                throw TranslatorException.wrapCause(e);
            }
        }
    }

    /**
     * Deletes the contents but keeps the directory itself, so the paths passed to the patch code
     * stay valid; a null listing is treated as empty.
     */
    private void clearDirectory(@NotNull File dir) {
        final File[] files = SVNFileListUtil.listFiles(dir);
        if (files != null) {
            for (File file : files) {
                SVNFileUtil.deleteAll(file, false);
            }
        }
    }

    /**
     * The parent is the branch commit at the base revision from the branch's Git reference; when
     * absent the commit has no parent. An unchanged tree yields null and nothing is written,
     * otherwise the reference is pointed at the new commit with its reflog kept.
     */
    @Nullable
    @SneakyThrows
    private CommitId commitBranch(@NotNull GitSvnRepository session, @NotNull FetchState location, @NotNull Ref2 ref, @NotNull BranchBinding branch, long baseRevision, CommitId tree) {
        progress.checkCancelled();

        try {
            CommitId branchCommit = location.getCommitRange(branch.getGitReference()).getCommit(baseRevision);

            if (branchCommit != null && session.getTreeId(branchCommit).equals(tree)) {
                return null;
            }

            final String svnUuid = location.resolveUuid(false);

            final CommitBuilder commitBuilder = new CommitBuilder();
            if (branchCommit != null) {
                commitBuilder.setParentId(branchCommit.toObjectId());
            }

            commitBuilder.setMessage(getCommitMessage());
            commitBuilder.setAuthor(getAuthor(svnUuid));
            commitBuilder.setCommitter(getCommitter(svnUuid));
            commitBuilder.setTreeId(tree.toObjectId());

            final CommitId commitId = session.writeCommit(commitBuilder);
            // The reference goes through the same path translation as in checkReference before it
            // is updated.
            RefUpdate2.setRefKeepLog(session, session.getUrlProviderChecked().fromPath(session.getUrlProviderChecked().toPath(ref)), commitId, true);

            return commitId;
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @NotNull
    private String getCommitMessage() {
        return commitMessage == null ? DEFAULT_MESSAGE : commitMessage;
    }

    /**
     * With no author set, the default committer ident from the note store is used; the committer
     * below follows the same rule.
     */
    @NotNull
    private PersonIdent getAuthor(String svnUuid) {
        return authorIdent == null ? NoteMappingStore.committerIdent() : createPersonIdent(authorIdent, svnUuid);
    }

    @NotNull
    private PersonIdent getCommitter(String svnUuid) {
        return committerIdent == null ? NoteMappingStore.committerIdent() : createPersonIdent(committerIdent, svnUuid);
    }

    /**
     * An ident with both parts, such as "name <mail>", splits into "name " and "mail", trimmed to
     * the name and email; the timestamp is now, in the location's configured time zone or the JVM
     * default.
     */
    @NotNull
    private PersonIdent createPersonIdent(@NotNull String ident, @NotNull String svnUuid) {
        final Date currentTime = new Date();
        // An ident without '<' is passed whole to the repository's ident factory.
        if (!ident.contains("<")) {
            return repository.resolveConfig().mapIdent(ident, svnUuid, currentTime);
        }

        // This split only runs on idents with '<'; if it yields a single part the factory
        // path is taken, since the name and email branch below needs at least two parts.
        final String[] parts = ident.split("[<>]");
        // For example "abc<" splits into the single part "abc", because Java's split drops
        // trailing empty strings.
        if (parts.length < 2) {
            return repository.resolveConfig().mapIdent(parts[0], svnUuid, currentTime);
        }

        final String name = parts[0].trim();
        final String email = parts[1].trim();

        final String configTimeZone = repository.getLocation().getTimeZone();
        final TimeZone timeZone = configTimeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(configTimeZone);

        return new PersonIdent(name, email, currentTime, timeZone);
    }

    /**
     * The configured exclude paths followed by the selected paths make the third list; the skip
     * and include paths of the fetch state's location are passed as the first two.
     */
    @NotNull
    private PathFilter createPatchOptions(@NotNull GitSvnRepository session, @NotNull FetchState location) {
        final List<String> filteredPaths = new ArrayList<String>();
        final List<String> deletePaths = session.getMetadata().getExcludePaths(location.getLocation());
        final List<String> patchPaths = selectedPaths;
        filteredPaths.addAll(deletePaths);
        filteredPaths.addAll(patchPaths);
        final List<String> detectedReplacesPaths = session.getMetadata().getSkipPaths(location.getLocation());
        final List<String> fakeReplacesPaths = session.getMetadata().getIncludePaths(location.getLocation());
        return PathFilter.create(detectedReplacesPaths, fakeReplacesPaths, filteredPaths);
    }

    @NotNull
    private BranchInfo getBranchStore() {
        if (branchStore == null) {
            branchStore = repository.getLocation().getLayout().buildMapping();
        }
        return branchStore;
    }

    /**
     * Cached after the first call, so the layout mapping is computed at most once per instance.
     */
    @NotNull
    private BranchInfo getTagStore() {
        if (tagStore == null) {
            tagStore = repository.getLocation().getLayout().getFullMapping();
        }
        return tagStore;
    }

    /**
     * Opened on first use with a tunnel provider from the repository's auth provider when one
     * exists, and reused until releaseSession closes it.
     */
    @NotNull
    public RepositorySession getSession() {
        if (session == null) {
            final SvnAuthProvider authProvider = getRepositoryAccess();
            final ISVNTunnelProvider tunnelProvider = authProvider == null ? null : authProvider.getTunnelProvider();
            session = repository.openSession(HookOptions.NO_OP, tunnelProvider);
        }
        return session;
    }

    /**
     * The sync auth provider from the configuration is preferred; a new one is created from the
     * directory, Git config, location and auth storage only when it is absent.
     */
    private SvnAuthProvider getRepositoryAccess() {
        final AbstractRepositoryConfigurator repositoryConfig = repository.getContext();
        final File xmlFile = repositoryConfig.getDirectory();
        SvnAuthProvider authProvider = repositoryConfig.getSyncAuth();
        if (authProvider == null) {
            authProvider = SvnAuthProvider.create(xmlFile, repository.getGitConfig(), repository.getLocation(), repositoryConfig.getAuthStorage());
        }
        return authProvider;
    }

    /**
     * Log.notNull is applied to the configured SVN URL; every later path computation depends on
     * it.
     */
    @NotNull
    private RepositoryLocation getRepositoryUrl() {
        return Log.notNull(repository.getGitConfig().getSvnUrl());
    }

    @NotNull
    @SneakyThrows
    private RepositoryLocation resolveRepositoryRoot() {
        final FetchState location = getLocation();

        final RepositoryLocation rootUrl;
        try {
            rootUrl = location.resolveRootUrl(true, true);
            if (rootUrl == null) {
                throw TranslatorException.of("Cannot resolve SVN repository root for repository '%s'.", repository.getGitDir());
            }
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
        return rootUrl;
    }

    /**
     * Resolves at most once: a supplied or resolved root is stored and returned on later calls.
     */
    @NotNull
    private RepositoryLocation getRepositoryRoot() {
        if (repositoryRoot == null) {
            repositoryRoot = resolveRepositoryRoot();
        }
        return repositoryRoot;
    }

    /**
     * Uses the first remote reported by the remote configuration; a repository without remotes is
     * reported as having translation disabled. The fetch state is cached until releaseSession.
     */
    @SneakyThrows
    private FetchState getLocation() {
        if (baseLocation == null) {
            final GitSvnRepository session = getSession().getRepository();
            final Collection<RemoteInfo> mappings = session.getRemoteConfig().getAllRemotes();
            if (mappings.size() == 0) {
                throw translationDisabled(repository.getContext().getDirectory());
            }

            baseLocation = session.createFetchState(mappings.iterator().next());
        }
        return baseLocation;
    }
}
