/*
 * Moves a remote onto one SVN branch and fetches that branch up to a chosen revision. When no
 * backup of the target exists yet, the current remote is saved under "backup-remote" and replaced
 * by one whose URL ends in the branch's SVN pattern. The revision is then resolved, and unless the
 * command is detached, a RepositoryFetcher run fetches it and the location, branch, revision and
 * resulting commit are stored as the detached head in the metadata. If the settings ask for EOL
 * normalization and the .gitattributes blob is over the size limit, the settings are rewritten
 * without a flag, fetch state and refs are reset, and the fetch runs a second time.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.RemoteConfig;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.ConfigFile;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.properties.DirectoryEntry;
import com.miratra.svngitkit.core.internal.properties.PropertiesManager;

import org.eclipse.jgit.errors.LargeObjectException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheckoutCommand extends BaseEditor {

    /**
     * Default size limit for .gitattributes; a larger file makes the checkout retry with some features turned off.
     */
    public static final long MAX_ATTRIBUTES_SIZE = 128 * 1024; // 128K

    /**
     * Static, so every instance shares one limit, and setMaxAttributesSize changes it for all
     * later size checks.
     */
    private static long maxAttributesSize = MAX_ATTRIBUTES_SIZE;

    private final BranchBinding source;
    private final Location target;
    /**
     * Used as the revision to fetch, not as a time; -1 means take the one that
     * fetchState.resolveRevision(true) returns.
     */
    private final long timeout;
    /**
     * When true, checkout only rewrites the remote: no fetch runs and no detached head is saved.
     */
    private final boolean detached;
    private final GitRepositoryWriter options;

    /**
     * Starts from SyncOptions.createDefault(); each fetcher gets a copy, and notifyHead reads the
     * branch, binding and revision to check out from its settings.
     */
    private SyncOptions hook;

    /**
     * Null until init sets NOOP; each fetcher uses it as its revision filter.
     */
    private RevisionMappingListener policy;

    public static void setMaxAttributesSize(long maxAttributesSize) {
        CheckoutCommand.maxAttributesSize = maxAttributesSize;
    }

    public CheckoutCommand(GitSvnRepository repositoryState, Location target, BranchBinding source,
                           long timeout, boolean detached, GitRepositoryWriter options) {
        super(repositoryState);

        this.source = source;
        this.target = target;
        this.timeout = timeout;
        this.detached = detached;
        this.options = options;
        this.hook = SyncOptions.createDefault();
    }

    @Override
    protected void finishImpl(CommitOption options) {
        checkout(options);
    }

    @Override
    protected void beginImpl() {
    }

    @Override
    protected void init() {
        this.policy = RevisionMappingListener.NOOP;
    }

    public void setPolicy(RevisionMappingListener policy) {
        this.policy = policy;
    }

    public void setHook(SyncOptions options) {
        this.hook = options;
    }

    /**
     * Writes a copy of the settings without the flag that PropertiesManager.copyWithoutFlag drops,
     * saves the metadata and reopens the repository so later reads use the new settings; returns
     * that copy.
     */
    private GitSvnSettings applyAttributes(@NotNull GitSvnRepository repositoryState, @NotNull GitSvnSettings options) {
        GitConfigFile metadata = repositoryState.getMetadata();

        GitSvnSettings result = PropertiesManager.copyWithoutFlag(options);
        metadata.saveSettings(result);
        metadata.save();
        repositoryState.reopenRepository();

        return result;
    }

    private void checkout(CommitOption options) {
        RemoteConfig config = context.getRemoteConfig();
        RemoteInfo remote = config.getRemote(target);
        FetchState fetchState = context.loadFetchState(remote);

        // The remote is saved by backupRemote before it is replaced, so the backup holds the
        // remote as it stood before the URL rewrite.
        if (!DetachedFetchTask.isBackedUp(context, target)) {
            backupRemote(remote);

            RepositoryLocation targetUrl = remote.getUrl().appendPath(source.getSvnPattern());
            RepositoryLocation backupUrl = remote.getBackupUrl();
            // A remote without a backup URL keeps a null backup URL.
            RepositoryLocation targetBackupUrl = backupUrl == null ? null : backupUrl.appendPath(source.getSvnPattern());

            // The SVN path is emptied because the pattern is now part of the remote URL itself.
            BranchInfo branchInfo = new BranchInfo(source.replaceSvnPath(""), null, null);
            RemoteInfo updatedRemote = new RemoteInfo(target, targetUrl, branchInfo, targetBackupUrl, remote.getRewriteUuid(), false);

            config.addRemote(updatedRemote);
            // Persisted right away, so the fetch below loads the rewritten remote.
            config.saveConfig(context, context.getGitConfig(), context.getMetadata());
        }

        long finalRevision = timeout;
        if (finalRevision == -1) {
            finalRevision = fetchState.resolveRevision(true);
        }

        // Perform checkout.
        if (!detached) {
            performCheckout(options, fetchState, finalRevision);

            // Looked up after the fetch, so the saved commit is the one the fetch produced for the
            // source reference.
            CommitId initCommit = context.findCommit(source.getGitReference());
            saveState(target, source, finalRevision, initCommit);
        }
    }

    /**
     * Fetches once, and at most once more when EOL normalization is on and .gitattributes is too
     * large. Before the retry the steps run in order: write the reduced settings, apply them in a
     * temporary repository, set core.autocrlf from the reduced settings, then reset the fetched
     * revision and refs, so the second fetch starts from zero. notifyHead runs in both cases.
     */
    private void performCheckout(CommitOption options, FetchState fetchState, long finalRevision) {
        runCheckoutCommand(finalRevision, options);

        // Read after the first fetch, so any settings that fetch wrote are taken into account.
        GitSvnSettings state = context.getMetadata().getSettings();
        if (PropertiesManager.needsEolNormalization(state) &&
                needsDetachedCheckout(context, fetchState)) {

            Log.getLogger().warn(".gitattributes file is too large, trying to turn some features off and perform detached checkout again");

            GitSvnSettings resultState = applyAttributes(context, state);
            checkoutInTemp(context, state);
            setAutoCrlf(context, resultState);
            updateFiles(context, fetchState);

            runCheckoutCommand(finalRevision, options);
        }

        notifyHead(context, fetchState);
    }

    /**
     * Writes core.autocrlf as the value GitSvnRepository.isAutocrlfEnabled derives from the
     * settings, saves the git config and returns that value.
     */
    private boolean setAutoCrlf(@NotNull GitSvnRepository repositoryState, @NotNull GitSvnSettings options) {
        boolean autocrlf = GitSvnRepository.isAutocrlfEnabled(options);

        ConfigFile config = repositoryState.getGitConfig();
        config.setBoolean("core", null, "autocrlf", autocrlf);
        config.save();

        return autocrlf;
    }

    /**
     * The temporary repository uses the same metadata location and is closed in the finally block,
     * even when applying fails.
     */
    private void checkoutInTemp(@NotNull GitSvnRepository repositoryState, @NotNull GitSvnSettings options) {
        GitSvnRepository tempRepository = GitSvnRepository.createTemporary(repositoryState.getLayout().getMetadata(), SvnSessionCallbacks.NULL, Config2.NOOP);
        try {
            applyAttributes(tempRepository, options);
        } finally {
            tempRepository.close();
        }
    }

    /**
     * The fetched revision is stored as 0 first, then matching tracked refs are closed, then
     * matching refs are set again.
     */
    private void updateFiles(@NotNull GitSvnRepository repositoryState, @NotNull FetchState fetchState) {
        clearStamp(fetchState);
        closeRefs(repositoryState, fetchState);
        syncRefs(repositoryState, fetchState);
    }

    private void syncRefs(@NotNull GitSvnRepository repositoryState, @NotNull FetchState fetchState) {
        BranchInfo branchInfo = fetchState.getRemote().getBranchInfo();
        // Only refs that the remote's branch info maps to a binding are touched; other refs stay
        // as they are.
        for (Ref2 ref : repositoryState.listRefs()) {
            if (branchInfo.findRefSpecForPath(ref) != null) {
                RefUpdate2.setRef(repositoryState, ref);
            }
        }
    }

    private void clearStamp(@NotNull FetchState fetchState) {
        fetchState.storeFetchedRevision(0L);
    }

    private void closeRefs(@NotNull GitSvnRepository repositoryState, @NotNull FetchState fetchState) {
        BranchInfo branchInfo = fetchState.getRemote().getBranchInfo();
        for (Ref2 ref : repositoryState.listTrackedRefs()) {
            if (branchInfo.findRefSpecForPath(ref) != null) {
                fetchState.getRefState(ref).close();
            }
        }
    }

    /**
     * Builds a new fetcher on each call, so the retry does not reuse any state from the first run.
     */
    private void runCheckoutCommand(long revision, CommitOption options) {
        RepositoryFetcher fetcher = new RepositoryFetcher(context, target, this.options);
        fetcher.setState(hook.copy());
        fetcher.setLocalBranchToCheckout(((Ref2) null));
        fetcher.setCreateEmptyDirectories(false);
        fetcher.setTargetRevision(revision);
        // The target and minimal revisions are the same, so the fetch goes exactly to the chosen
        // revision.
        fetcher.setTargetMinimalRevision(revision);
        fetcher.setUseLastModifiedRevision(true);
        fetcher.setRevisionFilter(policy);
        fetcher.finish(options);
    }

    /**
     * Checks out only when the hook names a local branch, a binding is found and the repository is
     * not bare. The binding is the hook's, else source, else the remote's trunk binding. A target
     * revision of -1 in the hook means the fetch state's revision.
     */
    private void notifyHead(@NotNull GitSvnRepository repositoryState, @NotNull FetchState fetchState) {
        ConfigHandle configHandle = hook.getSettings();
        Ref2 ref = configHandle.getLocalBranchToCheckout();

        BranchBinding binding = configHandle.getBranchBindingToCheckout() == null ? source : configHandle.getBranchBindingToCheckout();
        if (binding == null) {
            binding = fetchState.getRemote().getBranchInfo().getTrunkRef();
        }

        if (ref != null && binding != null && !context.isBare()) {
            long headRevision = configHandle.getTargetRevision() == -1 ? fetchState.getRevision() : configHandle.getTargetRevision();
            RepositoryFetcher.checkoutBranch(repositoryState, target, headRevision, ref, binding, options);
        }
    }

    private void backupRemote(RemoteInfo originalRemote) {
        GitConfigFile metadata = context.getMetadata();
        // Stored under the "backup-remote" key, separate from the active remote.
        originalRemote.save(context, metadata, "backup-remote");
        metadata.save();
    }

    /**
     * Records the location, branch and revision as the detached head together with the commit,
     * then saves the metadata file.
     */
    private void saveState(Location location, BranchBinding detachedBranch, long svnRevision, CommitId commitSha1) {
        GitConfigFile metadata = context.getMetadata();
        metadata.setDetachedHead(location, detachedBranch, svnRevision);
        metadata.setDetachedCommit(commitSha1);
        metadata.save();
    }

    /**
     * Returns false when no commit, no .gitattributes entry or no id for that entry is found; only
     * an existing blob over the limit returns true.
     */
    private static boolean needsDetachedCheckout(@NotNull GitSvnRepository repositoryState, @NotNull FetchState fetchState) {
        CommitId commitId = findAttributesCommit(repositoryState, fetchState.getRemote().getBranchInfo());
        if (commitId == null) {
            return false;
        }

        CommitId treeId = repositoryState.resolveTreeId(commitId);
        DirectoryEntry entry = new DirectoryEntry();
        entry.readTreeRecursive(repositoryState, treeId, false);

        TreeNode node = entry.findEntry(".gitattributes");
        if (node == null) {
            return false;
        }

        // The id that getCopyFrom returns for the entry is used as the blob to measure.
        CommitId blobId = node.getCopyFrom();
        if (blobId == null) {
            return false;
        }

        try {
            return isLargeAttributes(sizeOf(repositoryState, blobId));
        } catch (LargeObjectException e) {
            // Too large to be loaded, so it counts as large.
            return true;
        }
    }

    /**
     * Strictly greater: with the default limit, 131072 bytes is not large and 131073 bytes is.
     */
    private static boolean isLargeAttributes(long attributesSize) {
        return attributesSize > maxAttributesSize;
    }

    private static long sizeOf(@NotNull GitSvnRepository repositoryState, @NotNull CommitId id) {
        // Throws LargeObjectException when the blob cannot be loaded; needsDetachedCheckout counts
        // that as a large file.
        return CommitBuilders.openBlob(repositoryState.getRepository(), id).getSize();
    }

    /**
     * Prefers the trunk binding's commit. Otherwise it returns the commit of the first ref, in
     * listRefs order, that maps to a binding whose reference resolves, and null when none does.
     */
    @Nullable
    private static CommitId findAttributesCommit(@NotNull GitSvnRepository repositoryState, @NotNull BranchInfo branchInfo) {
        BranchBinding trunkRef = branchInfo.getTrunkRef();
        if (trunkRef != null) {
            CommitId commitId = repositoryState.resolveCommitId(trunkRef.getGitReference());
            if (commitId != null) {
                return commitId;
            }
        }

        for (Ref2 ref : repositoryState.listRefs()) {
            BranchBinding binding = branchInfo.findRefSpecForPath(ref);
            if (binding != null) {
                CommitId refCommitId = repositoryState.resolveCommitId(binding.getGitReference());
                if (refCommitId != null) {
                    return refCommitId;
                }
            }
        }

        return null;
    }
}
