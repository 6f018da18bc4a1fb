/*
 * Applies a parsed SVN patch to one branch of a Git repository that is kept in sync with SVN, and
 * records the result as a single new Git commit under a caller-chosen reference. The static
 * factories locate the repository, load its settings and reject setups with no config, local
 * mirror mode or more than one SVN URL. applyPatch checks the SVN root and the target reference,
 * then applyToBranches fetches revisions, walks the patch tree, and opens a branch editor when it
 * enters the branch node. It patches entries in temporary working directories and writes the
 * commit when it leaves that node. The repository session and fetch state are created lazily,
 * shared by these steps, and released when applyPatch finishes.
 */
package org.tmatesoft.translator.listener;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RepositorySession;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.fetch.BranchName;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefUpdate2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.internal.filter.FileEditorFactory;
import com.miratra.svngitkit.core.internal.properties.DirectoryEntry;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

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
import org.tmatesoft.translator.cli.ApplyPatchCommand;
import org.tmatesoft.translator.cli.InstallProcess;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.ProjectContext;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.patch.PatchIndex;
import org.tmatesoft.translator.patch.PatchNode;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.hook2.HookOptions;
import org.tmatesoft.translator.hook2.NoteMappingStore;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.repository.SyncContext;
import org.tmatesoft.translator.config.ConfigSection;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public class PatchApplier {

    public static final String DEFAULT_COMMIT_MESSAGE = "Patch applied.";
    public static final String SVN_DIFF_COMMAND = "svn diff --git --show-copies-as-adds";

    /**
     * Resolves the repository that contains the given path, loads it with the given config, and
     * hands it to forRepository for the remaining checks.
     */
    public static PatchApplier forFile(@Nullable RepositoryLocation svnUrl, @NotNull SVNRevision base, @NotNull Ref2 refName, @NotNull File path, @NotNull Config2 config) throws TranslatorException {
        return forRepository(svnUrl, base, refName, RepositoryLocator.locateRepository(path).load(config));
    }

    /**
     * Rejects a directory with neither an active nor a legacy config, and also rejects local
     * mirror mode (a SyncContext), before any settings are read.
     */
    private static PatchApplier forRepository(@Nullable RepositoryLocation svnUrl, @NotNull SVNRevision base, @NotNull Ref2 refName, @NotNull AbstractRepositoryConfigurator repository) throws TranslatorException {
        if (!repository.hasActiveConfig() && !repository.hasLegacyConfig()) {
            throw FormattedException.create("'%s' is not a SubGit configured repository.", repository.getDirectory());
        } else if (repository instanceof SyncContext) {
            throw FormattedException.create("Patch applying is not supported for local mirror mode.");
        }
        RepositoryInfo repoInfo = repository.getSettings();
        File configFile = repoInfo.getConfigFile();
        // The regular config file is preferred, and the run config file is the fallback; the call
        // fails only when neither exists on disk.
        if (!configFile.isFile()) {
            configFile = repoInfo.getRunConfigFile();
        }
        if (!configFile.isFile()) {
            throw FormattedException.create("Cannot find config file for repository at '%s'.", repository.getDirectory());
        }
        SvnGitSettings settings = SettingsLoader.loadFromSource(new ConfigSection(repoInfo, ProjectContext.openGitConfig(configFile, repository.getDirectory())));
        return forRepositoryConfig(svnUrl, base, refName, repository, settings);
    }

    /**
     * The patch needs exactly one SVN location, so a zero-location or multi-location setup fails
     * here, before a location object is built.
     */
    private static PatchApplier forRepositoryConfig(@Nullable RepositoryLocation svnUrl, @NotNull SVNRevision base, @NotNull Ref2 refName, @NotNull AbstractRepositoryConfigurator repository, @NotNull SvnGitSettings settings) throws TranslatorException {
        Set<LocationOptions> locations = settings.getRepositories();
        if (locations.size() != 1) {
            throw FormattedException.create("Patch applying is not supported for repositories with multiple SVN URL specified.");
        }
        TranslationLocation location = repository.createLocation(settings, locations.iterator().next());
        return new PatchApplier(location, svnUrl, base, refName);
    }

    /**
     * Optional SVN root from the caller. When applyPatch does not validate it, the value is used
     * as given for branch matching; when it is null, getRepositoryRoot fills it in from the fetch
     * state.
     */
    @Nullable
    private RepositoryLocation repositoryRoot;
    private final SVNRevision revision;
    @NotNull
    private final Ref2 reference;
    @NotNull
    private final TranslationLocation repository;
    /**
     * The message, author and committer may stay null; getCommitMessage and the ident getters then
     * use defaults.
     */
    private String commitMessage;
    private String author;
    private String committer;
    /**
     * Extra user-supplied paths that createTargetSet adds to the repository's own exclude paths.
     */
    @NotNull
    private List<String> filterPaths;
    @NotNull
    private TranslationListener listener;
    @NotNull
    private SyncListener fetchPolicy;
    /**
     * Polled before each costly step, and on every iteration of the tree walk, so a cancellation
     * stops the work between nodes.
     */
    @NotNull
    private ConflictPolicy interruptCheck;
    /**
     * Lazily built layout mappings: branchRefs is used to find the branches a patch touches, and
     * tagRefs is used to detect the branch node during the walk.
     */
    private BranchInfo branchRefs;
    private BranchInfo tagRefs;
    /**
     * wcClient and session are created on demand by getWcClient and getSession. They are cleared
     * together in releaseWcClient because the session is derived from the client.
     */
    private RepositorySession wcClient;
    private FetchState session;
    /**
     * All three flags default to false: conflicts are only reported, the root is not checked, and
     * rejected hunks are not written out.
     */
    private boolean failOnConflicts;
    private boolean validateRoot;
    private boolean writeRejects;

    /**
     * Private, so instances come only from the factories; the listener, filter paths, fetch policy
     * and cancel check start as no-op defaults and can be replaced through setters.
     */
    private PatchApplier(@NotNull TranslationLocation repository, @Nullable RepositoryLocation repositoryRoot, @NotNull SVNRevision revision, @NotNull Ref2 reference) {
        this.repository = repository;
        this.repositoryRoot = repositoryRoot;
        this.revision = revision;
        this.reference = reference;

        listener = TranslationListener.EMPTY;
        filterPaths = Collections.emptyList();
        fetchPolicy = SyncListener.EMPTY_LISTENER;
        interruptCheck = ConflictPolicy.DEFAULT;
    }

    public void setCommitMessage(@Nullable String message) {
        this.commitMessage = message;
    }

    public void setAuthor(@Nullable String author) {
        this.author = author;
    }

    public void setCommitter(@Nullable String committer) {
        this.committer = committer;
    }

    public void setFilterPaths(@NotNull List<String> paths) {
        this.filterPaths = paths;
    }

    public void setFailOnConflicts(boolean failOnConflicts) {
        this.failOnConflicts = failOnConflicts;
    }

    public void setValidateRoot(boolean validateRoot) {
        this.validateRoot = validateRoot;
    }

    public void setWriteRejects(boolean writeRejects) {
        this.writeRejects = writeRejects;
    }

    public void setListener(@NotNull TranslationListener listener) {
        this.listener = listener;
    }

    public void setFetchPolicy(@NotNull SyncListener fetchPolicy) {
        this.fetchPolicy = fetchPolicy;
    }

    public void setInterruptCheck(@NotNull ConflictPolicy interruptCheck) {
        this.interruptCheck = interruptCheck;
    }

    /**
     * Closing the client also drops the fetch state, so the next getSession call builds a new one
     * from a new client instead of reusing one tied to a closed session.
     */
    private void releaseWcClient() {
        if (wcClient != null) {
            wcClient.close();
            wcClient = null;
            session = null;
        }
    }

    @SneakyThrows
    public void applyPatch(@NotNull PatchIndex patch) {
        interruptCheck.checkCancelled();
        try {
            // The root is compared only when the caller both gave one and asked for validation;
            // resolveRepositoryRoot asks the fetch state for the actual root.
            if (repositoryRoot != null && validateRoot) {
                RepositoryLocation actualRoot = resolveRepositoryRoot();
                Logger2.getInstance().logFormatted("SVN URL filter specified: %s, SVN URL from '%s' configuration: %s", this.repositoryRoot, repository.getGitDir(), actualRoot);
                if (!repositoryRoot.equals(actualRoot)) {
                    throw FormattedException.create("Wrong SVN repository root specified, the correct repository root for '%s' is '%s'.", repository.getGitDir(), actualRoot);
                }
            }
            // Zero matching branches is not an error, only logged; more than one fails with the
            // list of branch paths, because each run produces exactly one commit on one branch.
            Collection<BranchBinding> branches = findMatchingBranches(patch);
            if (branches.size() == 0) {
                Logger2.getInstance().logFormatted("The patch doesn't change branches that fit layout of '%s' repository.", repository.getGitDir());
                return;
            }
            if (branches.size() > 1) {
                StringBuilder branchesMessage = new StringBuilder();
                for (BranchBinding branch : branches) {
                    branchesMessage.append('\t');
                    branchesMessage.append(branch.getPath());
                    branchesMessage.append('\n');
                }
                throw FormattedException.create("Cannot apply patch to\n\t%s :\nit changes more than one branch:\n%s", repository.getGitDir(), branchesMessage.toString());
            }
            // The reference is checked after branch matching but before any fetching or patching,
            // so a bad name fails without touching the repository.
            validateReference(reference);
            applyToBranches(patch);
            Logger2.getInstance().logFormatted("Applied patch to '%s' repository.", repository.getGitDir());
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        } finally {
            releaseWcClient();
        }
    }

    /**
     * Fails when the reference already resolves to a commit, when its qualified form matches the
     * branch or full layout mapping, or when it starts with a reserved prefix.
     */
    @SneakyThrows
    private void validateReference(Ref2 reference) {
        Logger2.getInstance().logFormatted("Validating reference %s for '%s' repository.", reference, repository.getGitDir());
        if (getWcClient().getRepository().findCommitId(reference, true) != null) {
            throw FormattedException.create("Cannot apply patch to\n\t%s :\nreference '%s' already exists in the repository.", repository.getGitDir(), reference);
        }

        RepositoryLayout result = repository.getLocation().getLayout();
        // The short reference is converted to its full path form first, so the layout patterns are
        // matched against the same form used for synced refs.
        Ref2 qualifiedReference = Ref2.fromName(getWcClient().getRepository().getUrlProviderChecked().toPath(reference).getName());
        BranchInfo branches = result.buildMapping();
        BranchInfo tags = result.buildFullMapping();
        if (branches.findMatching(qualifiedReference) != null || tags.findMatching(qualifiedReference) != null) {
            throw FormattedException.create("Cannot apply patch to\n\t%s :\nreference '%s' may interfere %s operations because of its name.", repository.getGitDir(), reference, Version.getInstance().getProductName());
        }

        // Reserved prefixes used for sync bookkeeping refs; a patch reference inside them is
        // refused.
        for (String prefix : new String[]{"refs/subgit/", "refs/svn/"}) {
            if (reference.getName().startsWith(prefix)) {
                throw FormattedException.create("Cannot apply patch to\n\t%s :\nreference name shouldn't start with '%s'.", repository.getGitDir(), prefix);
            }
        }
    }

    @SneakyThrows
    private Collection<BranchBinding> findMatchingBranches(@NotNull PatchIndex patch) {
        RepositoryLocation patchTarget = getRepositoryUrl();
        // A configured URL that does not lie under the root cannot hold any branch of the patch,
        // so the result is empty and applyPatch logs and returns.
        if (!SVNURLUtil.isAncestor(getRepositoryRoot().toSvnUrl(), patchTarget.toSvnUrl())) {
            return Collections.emptyList();
        }
        String relativeUrl;
        try {
            relativeUrl = PathUtils.relativePath(getRepositoryRoot(), patchTarget);
        } catch (PatternException e) {
            throw TranslatorException.wrap(e);
        }
        return patch.findEntries(getBranchRefs(), relativeUrl);
    }

    @SneakyThrows
    private void applyToBranches(@NotNull PatchIndex patch) {
        Logger2.getInstance().logFormatted("Applying patch to '%s' repository.", repository.getGitDir());

        interruptCheck.checkCancelled();

        File branchTempDir = null, branchWcDir = null;
        List<String> rejects = new ArrayList<String>();
        try {
            GitSvnRepository gitClient = getWcClient().getRepository();
            FetchState session = getSession();
            // The filter is built from the repository metadata and the user paths before fetching,
            // and the same instance tracks skip depth for the whole walk.
            PathFilter targetSet = createTargetSet(gitClient, session);
            // Fetching runs before resolveRevision, so a HEAD or BASE request is later resolved
            // against the latest fetched revision as it stands after this call.
            fetchLatestRevisions(session);

            GitConfigFile config = gitClient.getMetadata();
            final boolean handleExternals = config.includeLabels();
            final boolean useAutoprops = config.includeProperties();

            final boolean filterDirs = config.includeExternals();

            final boolean trackChangesInSvnTags = config.includeAll();

            // The patch paths are compared against repoPath, the configured URL relative to the
            // root; nodes outside it get no branch path and are only descended through.
            PatchNode treeRoot = patch.getRoot();

            RepositoryLocation patchTarget = getRepositoryUrl();
            String repoPath = PathUtils.relativePath(getRepositoryRoot(), patchTarget);
            BranchInfo tagRefs = getTagRefs();

            // The walk state is asyncDriver, branch and branchRevisionNumber. They are set when
            // the branch node is entered and reset when it is left, and nested entries rely on
            // them being non-null.
            FileEditorFactory asyncDriver = null;
            BranchBinding branch = null;
            long branchRevisionNumber = -1;
            ISvnPatchHandler handler = createNoOpHandler();

            final File commonTempDir = repository.getRepositoryFile().getTempDirectory();

            // Collects the info of every installed target across the whole walk and is passed to
            // each SvnPatch call, which receives all earlier installs.
            final List<SVNPatchTargetInfo> installedTargets = new ArrayList<SVNPatchTargetInfo>();
            PatchContext targetContext = null;

            // set when a changed entry was not opened, so leaving it must not close it
            boolean skipClose = false;

            interruptCheck.checkCancelled();
            listener.onRepositoryStarted(repository);

            // every node is pushed twice: the first pop enters it, the second one leaves it
            Stack<PatchNode> stack = new Stack<PatchNode>();
            // Pushing the root twice gives it the same enter and leave handling as every child, so
            // the commit step also runs when the root itself is the branch node.
            stack.push(treeRoot);
            stack.push(treeRoot);
            // Children are pushed in getChildren order and popped in reverse, so siblings are
            // visited last to first; each child's leave happens before the next sibling is
            // entered.
            while (stack.size() > 0) {
                interruptCheck.checkCancelled();

                PatchNode node = stack.pop();
                String branchPath;
                // The third argument false is passed to isAncestorPath for this check. When the
                // node lies under repoPath, branchPath is its path relative to repoPath, which is
                // then looked up in the layout.
                if (PathUtils.isAncestorPath(node.getPath(), repoPath, false)) {
                    branchPath = PathUtils.relativize(repoPath, node.getPath());
                } else {
                    branchPath = null;
                }
                // A non-null binding marks a node whose path is itself a branch root in the
                // layout; only such nodes open and close a branch editor.
                BranchBinding nextBranch = branchPath == null ? null : tagRefs.findBinding(branchPath);
                // If the copy just popped is not followed by its twin, this is the second pop and
                // the node is being left; otherwise it is being entered.
                if (stack.size() == 0 || stack.isEmpty() || stack.peek() != node) {
                    if (nextBranch != null) {
                        assert asyncDriver != null;
                        assert nextBranch.equals(branch);
                        // Any reject in the branch stops the commit: the listener gets the
                        // rejected paths, and with failOnConflicts set the run fails instead of
                        // continuing.
                        if (rejects.size() > 0) {
                            listener.onRepositoryRemoved(repository, rejects);
                            if (failOnConflicts) {
                                throw FormattedException.create("Conflicts happened while applying patch to repostiory '%s'", repository.getContext().getDirectory());
                            }
                        } else {
                            // The tree id is taken from the editor's root work item; when it has
                            // none, an empty tree is written so the commit still has a valid tree.
                            CommitId treeId = asyncDriver.getWorkItem().getConflict();
                            if (treeId == null) {
                                treeId = new DirectoryEntry().writeTree(gitClient);
                            }

                            interruptCheck.checkCancelled();
                            CommitId commitId = createCommit(gitClient, session, reference, branch, branchRevisionNumber, treeId);
                            // A null commit id means the patched tree equals the current head's
                            // tree, so nothing is written and the listener hears that the
                            // repository finished.
                            if (commitId == null) {
                                listener.onRepositoryFinished(repository);
                            } else {
                                listener.onCommitMapped(repository, reference, commitId);
                            }
                        }

                        // The editor and per-branch directories are released here, so the finally
                        // block below only cleans up after a failure mid-branch.
                        asyncDriver.close();
                        asyncDriver = null;

                        branch = null;
                        if (branchTempDir != null) {
                            SVNFileUtil.deleteAll(branchTempDir, true);
                        }
                        // The working copy is kept only when rejects were written out and some
                        // exist, so the rejected hunk files stay on disk for the user.
                        if (branchWcDir != null && (!writeRejects || rejects.isEmpty())) {
                            SVNFileUtil.deleteAll(branchWcDir, true);
                        }
                        branchTempDir = null;
                        branchWcDir = null;
                        targetContext = null;
                    } else if (branch != null) {
                        // Each skipNode on entry is matched by one popSkip here. The
                        // continue also skips closeDirectory, since nothing was opened for the entry.
                        if (targetSet.isSkipping()) {
                            targetSet.popSkip();
                            continue;
                        }
                        // A changed entry was entered without pushPath, so closing is skipped
                        // once and the flag is cleared.
                        if (skipClose) {
                            skipClose = false;
                        } else {
                            asyncDriver.closeDirectory();
                        }
                    }
                } else {
                    // Children are queued before the node is handled, so they are visited even
                    // when the node is filtered out or has no patch of its own.
                    Collection<PatchNode> children = node.getChildren();
                    for (PatchNode child : children) {
                        stack.add(child);
                        stack.add(child);
                    }
                    if (nextBranch != null) {
                        branch = nextBranch;
                        interruptCheck.checkCancelled();
                        try {
                            // Each branch gets its own unique tmp and wc directories under the
                            // repository temp directory; applyTarget empties them before every
                            // entry.
                            branchTempDir = SVNFileUtil.createUniqueDir(commonTempDir, "patch", "tmp", false);
                            branchWcDir = SVNFileUtil.createUniqueDir(commonTempDir, "patch", "wc", false);
                        } catch (SVNException e) {
                            throw TranslatorException.wrap(e);
                        }

                        asyncDriver = new FileEditorFactory(gitClient, session, targetSet, handleExternals, useAutoprops, filterDirs, trackChangesInSvnTags);
                        asyncDriver.setFirstFetch(false);
                        // Example: revision 125 resolves to 125, and the editor opens revision 126
                        // based on 125, so the patched state becomes the revision after the base.
                        branchRevisionNumber = resolveRevision(session, revision);
                        asyncDriver.openFromRevision(branch, branchRevisionNumber + 1, branch, branchRevisionNumber);

                        final SvnPatch svnPatch = node.getPatch();
                        rejects.clear();
                        interruptCheck.checkCancelled();

                        final WorkItem nativeRoot = asyncDriver.getWorkItem();
                        final TreeNode rootInfo = nativeRoot.getResult();
                        // One context per branch, reconfigured for each entry; here the branch
                        // root is configured with an empty relative path and the node's patch
                        // path.
                        targetContext = new PatchContext(gitClient, branchWcDir, branchTempDir);
                        targetContext.setFilterProps(false);
                        targetContext.configure(
                                asyncDriver.getWorkItem(),
                                rootInfo,
                                "",
                                node.getPath());
                        applyTarget(
                                patch,
                                branchWcDir,
                                branchTempDir,
                                handler,
                                installedTargets,
                                targetContext,
                                node.getPath(),
                                svnPatch,
                                rejects);
                    } else if (branch != null) {
                        // The entry's path inside the branch, used by the filter checks; the
                        // editor cursor is moved to the entry by name alone, relying on the parent
                        // directory already being open.
                        final String targetPath = branch.getRelativePath(branchPath);
                        final String name = node.getName();
                        asyncDriver.getWorkItem().seek(name);
                        final TreeNode info = asyncDriver.getWorkItem().getResult();

                        final SvnPatch svnPatch = node.getPatch();

                        // The change flag separates entries whose content is changed directly (no
                        // pushPath) from directories that are only descended into (pushPath, then
                        // closeDirectory when left).
                        boolean change = false;
                        if (svnPatch == null) {
                            change = false;
                        } else if (svnPatch.getOperation() == SvnDiffCallback.OperationKind.Modified || svnPatch.getOperation() == SvnDiffCallback.OperationKind.Unchanged) {
                            if (info.isMissing()) {
                                change = info.getKind().isFile();
                            } else if (children.size() > 0) {
                                change = false;
                            } else {
                                List<?> list = svnPatch.getHunks();
                                change = list != null && list.size() > 0;
                            }
                        } else if (svnPatch.getOperation() == SvnDiffCallback.OperationKind.Added || svnPatch.getOperation() == SvnDiffCallback.OperationKind.Deleted) {
                            change = true;
                        } else if (svnPatch.getOperation() == SvnDiffCallback.OperationKind.Copied || svnPatch.getOperation() == SvnDiffCallback.OperationKind.Moved) {
                            throw FormattedException.create("Unsupported patch format: moves and copies are not supported.\nTry to re-generate SVN patch with\n\t%s\ncommand.", SVN_DIFF_COMMAND);
                        } else {
                            throw TranslatorException.create("Unsupported patch operation: %s", svnPatch.getOperation());
                        }
                        // Once inside an excluded subtree, every descendant is excluded too. This
                        // keeps skipNode and popSkip calls balanced.
                        final boolean changeTree = targetSet.isSkipping();
                        if (changeTree) {
                            targetSet.skipNode();
                        } else if (targetSet.isExcluded(branch, targetPath, change)) {
                            targetSet.skipNode();
                        } else {
                            WorkItem target = asyncDriver.getWorkItem();
                            // A changed entry is patched in place without opening it as a
                            // directory, which is why the leave step must skip closeDirectory for
                            // it.
                            if (change) {
                                skipClose = true;
                            } else {
                                asyncDriver.pushPath(name);
                                skipClose = false;
                            }

                            // Patching is skipped only for a deletion whose path is ignored by the
                            // filter; any other entry that got past the exclusion checks is
                            // applied.
                            if (svnPatch == null || !change || svnPatch.getOperation() != SvnDiffCallback.OperationKind.Deleted || !targetSet.isIgnored(branch, targetPath, false)) {
                                // An unchanged entry on an ignored path is patched with property
                                // filtering turned on.
                                final boolean patchProps = !change && targetSet.isIgnored(branch, targetPath, false);

                                Log.checkNotNull(targetContext);
                                targetContext.setFilterProps(patchProps);
                                targetContext.configure(
                                        target,
                                        info,
                                        targetPath,
                                        node.getPath());

                                applyTarget(
                                        patch,
                                        branchWcDir,
                                        branchTempDir,
                                        handler,
                                        installedTargets,
                                        targetContext,
                                        node.getPath(),
                                        svnPatch,
                                        rejects);
                            }
                        }
                    }
                }
            }
            // Reports the final reject list after the walk; by then it holds only the rejects of
            // the last branch processed, because entering a branch clears it.
            listener.onRepositoryPaths(repository, rejects);
        } catch (GitKitException2 error) {
            throw TranslatorException.wrap(error);
        } catch (UncheckedIOException error) {
            throw TranslatorException.wrap(error);
        } finally {
            // Cleanup for a failure between entering and leaving a branch; the same
            // keep-on-rejects rule for the working copy applies as on the normal path.
            if (branchTempDir != null) {
                SVNFileUtil.deleteAll(branchTempDir, true);
            }
            if (branchWcDir != null && (!writeRejects || rejects.isEmpty())) {
                SVNFileUtil.deleteAll(branchWcDir, true);
            }
        }
    }

    @SneakyThrows
    private void fetchLatestRevisions(FetchState session) {
        interruptCheck.checkCancelled();

        long latestFetchedRevision;
        boolean doFetch;
        if (revision == SVNRevision.BASE) {
            doFetch = false;
            latestFetchedRevision = -1;
            Logger2.getInstance().logFormatted("BASE revision is specified, not fetching new revisions in '%s' repository.", repository.getGitDir());
        } else if (revision == SVNRevision.HEAD) {
            doFetch = true;
            latestFetchedRevision = -1;
            Logger2.getInstance().logFormatted("HEAD revision is specified, fetching new revisions in '%s' repository.", repository.getGitDir());
        } else {
            latestFetchedRevision = session.getLatestFetchedRevision();
            // Example: latest fetched 120 and requested 125 gives a fetch; requested 100 gives
            // none; a latest of 0 or less always fetches.
            doFetch = latestFetchedRevision <= 0 || latestFetchedRevision < revision.getNumber();
            Logger2.getInstance().logFormatted("%s revision is specified, latestFetchedRevision=%s,%s fetching new revisions in '%s' repository.", revision, latestFetchedRevision, doFetch ? "" : " not", repository.getGitDir());
        }
        if (doFetch) {
            interruptCheck.checkCancelled();
            // The listener gets the range from the latest fetched revision to the requested number
            // before the fetch command is sent.
            listener.onRevisionRange(repository, latestFetchedRevision, revision.getNumber());

            // Without the config file on disk the daemon cannot fetch, so the user gets a message
            // telling them how to enable synchronization.
            if (!repository.getContext().getSettings().getConfigFile().isFile()) {
                throw translationDisabledError(repository.getContext().getDirectory());
            }

            Logger2.getInstance().logFormatted("About to send 'fetch' command to '%s' repository daemon.", repository.getGitDir());
            // The fetch goes through the repository daemon client, with fetchPolicy passed as its
            // listener, instead of running in this process.
            DaemonClient.create(repository.getContext().getDirectory(), repository.getSystemReader(), ApplyPatchCommand.factory.getName()).fetch(fetchPolicy);
        }
    }

    @NotNull
    private TranslatorException translationDisabledError(File path) {
        return FormattedException.create(
                "Translation is disabled for '%s' repository.\n" +
                "Run\n\t%s %s %s\n" +
                "to enable synchronization.",
                path,
                Version.getInstance().getName(),
                InstallProcess.runHooks().getDefinition().getName(),
                ReportMessages.quoteArgument(path.getAbsolutePath()));
    }

    @NotNull
    private ISvnPatchHandler createNoOpHandler() {
        return (path, patchedPath, rejectPath) -> false;
    }

    @SneakyThrows
    private long resolveRevision(@NotNull FetchState session, SVNRevision revision) {
        interruptCheck.checkCancelled();
        if (SVNRevision.isValidRevisionNumber(revision.getNumber())) {
            return revision.getNumber();
        }
        assert revision == SVNRevision.BASE || revision == SVNRevision.HEAD;
        try {
            return session.getLatestFetchedRevision();
        } catch (GitKitException2 error) {
            throw TranslatorException.wrap(error);
        }
    }

    @SneakyThrows
    private void applyTarget(@NotNull PatchIndex patch, @NotNull File wcRoot, @NotNull File tempDir, @NotNull ISvnPatchHandler handler, @NotNull List<SVNPatchTargetInfo> targetInfos, @NotNull PatchContext targetContext, @NotNull String nodePath, @Nullable SvnPatch svnPatch, @NotNull Collection<String> rejects) {
        interruptCheck.checkCancelled();

        // Entries without their own patch, such as directories only traversed, change nothing and
        // emit no listener events.
        if (svnPatch == null) {
            return;
        }

        try {
            // Both scratch directories are emptied, not deleted, before each entry, so leftovers
            // from the previous entry cannot affect this one.
            cleanDirectory(wcRoot);
            cleanDirectory(tempDir);

            listener.onBranchStarted(repository, nodePath);
            targetContext.setPatch(svnPatch);
            // The strip count is 0 here, so patch paths are used as written; targetInfos carries
            // the installs done earlier in the walk.
            SvnPatchTarget target = SvnPatchTarget.applyPatch(svnPatch, wcRoot, 0, targetInfos, targetContext, false, true, handler);
            // Filtered targets are neither installed nor recorded; skipped targets are not
            // installed either, but their rejects are still checked below.
            if (!target.isFiltered()) {
                SVNPatchTargetInfo info = new SVNPatchTargetInfo(target.getAbsPath(), target.isAdded(), target.isDeleted());
                if (!target.isSkipped()) {
                    // Text changes, additions, moves and deletions need installation; property
                    // changes are installed separately and only for targets that still exist.
                    if (target.hasTextChanges() || target.isAdded() || target.getMoveTargetAbsPath() != null || target.isDeleted()) {
                        target.installPatchedTarget(wcRoot, false, targetContext, targetInfos);
                    }
                    if (target.hasPropChanges() && !target.isDeleted()) {
                        target.installPatchedPropTarget(false, targetContext);
                    }
                    targetInfos.add(info);
                }
            }

            // A text or property reject marks the entry rejected, and the hunks are written to
            // disk only when writeRejects is set.
            if (target.hadRejects() || target.hadPropRejects()) {
                if (writeRejects) {
                    target.writeOutRejectedHunks(false);
                }
                rejects.add(nodePath);
                listener.onBranchExported(repository, nodePath, target.hadRejects(), target.hadPropRejects(), wcRoot, writeRejects);
            } else {
                // A cleanly applied path is recorded on the patch index through addIgnoredPath.
                patch.addIgnoredPath(nodePath);
                listener.onBranchFinished(repository, nodePath);
            }
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Deletes every entry inside dir but keeps dir itself; a null listing, as from a missing
     * directory, is a no-op.
     */
    private void cleanDirectory(@NotNull File dir) {
        File[] files = SVNFileListUtil.listFiles(dir);
        if (files != null) {
            for (File file : files) {
                SVNFileUtil.deleteAll(file, false);
            }
        }
    }

    @Nullable
    @SneakyThrows
    private CommitId createCommit(@NotNull GitSvnRepository gitClient, @NotNull FetchState session, @NotNull Ref2 reference, @NotNull BranchBinding branch, long branchRevisionNumber, CommitId treeId) {
        interruptCheck.checkCancelled();
        try {
            // The parent is the branch's commit at the resolved base revision, looked up in the
            // commit range of the branch's Git reference.
            CommitId currentHead = session.getCommitRange(branch.getGitReference()).getCommit(branchRevisionNumber);
            if (currentHead != null && gitClient.getTreeId(currentHead).equals(treeId)) {
                return null;
            }
            String userName = session.resolveUuid(false);
            CommitBuilder builder = new CommitBuilder();
            // A missing head yields a commit with no parent, which starts a new history for the
            // reference.
            if (currentHead != null) {
                builder.setParentId(currentHead.toObjectId());
            }
            builder.setMessage(getCommitMessage());
            builder.setAuthor(getAuthorIdent(userName));
            builder.setCommitter(getCommitterIdent(userName));
            builder.setTreeId(treeId.toObjectId());

            CommitId commitId = gitClient.writeCommit(builder);
            BranchName referenceName = gitClient.getUrlProviderChecked().toPath(reference);
            // The reference is set to the new commit through its full path form, with the final
            // true flag passed along with the update.
            RefUpdate2.setRefKeepLog(gitClient, gitClient.getUrlProviderChecked().fromPath(referenceName), commitId, true);
            return commitId;
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    @NotNull
    private String getCommitMessage() {
        return commitMessage == null ? DEFAULT_COMMIT_MESSAGE : commitMessage;
    }

    @NotNull
    private PersonIdent getAuthorIdent(String userName) {
        return author == null ? NoteMappingStore.committerIdent() : createPersonIdent(author, userName);
    }

    @NotNull
    private PersonIdent getCommitterIdent(String userName) {
        return committer == null ? NoteMappingStore.committerIdent() : createPersonIdent(committer, userName);
    }

    @NotNull
    private PersonIdent createPersonIdent(@NotNull String authorInfo, @NotNull String committer) {
        Date date = new Date();
        // Text without '<', a user name such as "jdoe", goes whole to the mapping, together with
        // the session user name. Otherwise it is split on '<' and '>': "Name <mail>" gives a
        // separate name and mail.
        if (!authorInfo.contains("<")) {
            return repository.resolveConfig().mapIdent(authorInfo, committer, date);
        }

        String[] bits = authorInfo.split("[<>]");
        // Example: "abc<" splits to just ["abc"], since trailing empty parts are dropped, so it
        // goes to the mapping like a bare user name.
        if (bits.length < 2) {
            return repository.resolveConfig().mapIdent(bits[0], committer, date);
        }
        String name = bits[0].trim();
        String mail = bits[1].trim();
        String tz = repository.getLocation().getTimeZone();
        // An explicit ident uses the location's time zone when one is configured, and the JVM
        // default otherwise.
        TimeZone timeZone = tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
        return new PersonIdent(name, mail, date, timeZone);
    }

    @NotNull
    private PathFilter createTargetSet(@NotNull GitSvnRepository gitClient, @NotNull FetchState session) {
        ArrayList<String> filterPaths = new ArrayList<String>();
        List<String> externalPaths = gitClient.getMetadata().getExcludePaths(session.getLocation());
        List<String> patchPaths = this.filterPaths;
        filterPaths.addAll(externalPaths);
        filterPaths.addAll(patchPaths);

        return PathFilter.create(gitClient.getMetadata().getSkipPaths(session.getLocation()), gitClient.getMetadata().getIncludePaths(session.getLocation()), filterPaths);
    }

    @NotNull
    private BranchInfo getBranchRefs() {
        if (branchRefs == null) {
            branchRefs = repository.getLocation().getLayout().buildMapping();
        }
        return branchRefs;
    }

    @NotNull
    private BranchInfo getTagRefs() {
        if (tagRefs == null) {
            tagRefs = repository.getLocation().getLayout().getFullMapping();
        }
        return tagRefs;
    }

    @NotNull
    public RepositorySession getWcClient() {
        if (wcClient == null) {
            SvnAuthProvider access = createAccess();
            ISVNTunnelProvider tunnel = access != null ? access.getTunnelProvider() : null;
            wcClient = repository.openSession(HookOptions.NO_OP, tunnel);
        }
        return wcClient;
    }

    /**
     * Prefers the configurator's sync auth and builds a new provider from the directory, Git
     * config, location and auth storage only when none exists.
     */
    private SvnAuthProvider createAccess() {
        AbstractRepositoryConfigurator configurator = repository.getContext();
        File repository = configurator.getDirectory();
        SvnAuthProvider access = configurator.getSyncAuth();
        return access != null ? access : SvnAuthProvider.create(repository, this.repository.getGitConfig(), this.repository.getLocation(), configurator.getAuthStorage());
    }

    @NotNull
    private RepositoryLocation getRepositoryUrl() {
        return Log.checkNotNull(repository.getGitConfig().getSvnUrl());
    }

    @NotNull
    @SneakyThrows
    private RepositoryLocation resolveRepositoryRoot() {
        FetchState session = getSession();
        RepositoryLocation repositoryRoot;
        try {
            repositoryRoot = session.resolveRootUrl(true, true);
        } catch (GitKitException2 error) {
            throw TranslatorException.wrap(error);
        }
        // A null root would break the ancestor and relative path checks, so it fails here with the
        // repository named.
        if (repositoryRoot == null) {
            throw TranslatorException.create("Cannot resolve SVN repository root for repository '%s'.", repository.getGitDir());
        }
        return repositoryRoot;
    }

    @NotNull
    private RepositoryLocation getRepositoryRoot() {
        if (repositoryRoot == null) {
            repositoryRoot = resolveRepositoryRoot();
        }
        return repositoryRoot;
    }

    @SneakyThrows
    private FetchState getSession() {
        if (session == null) {
            GitSvnRepository gitClient = getWcClient().getRepository();
            Collection<RemoteInfo> remotes = gitClient.getRemoteConfig().getAllRemotes();
            if (remotes.size() == 0) {
                throw translationDisabledError(repository.getContext().getDirectory());
            }
            // The state is cached until releaseWcClient clears it together with the client.
            session = gitClient.createFetchState(remotes.iterator().next());
        }
        return session;
    }
}
