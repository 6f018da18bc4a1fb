/*
 * Creates and configures the Git side of an SVN mirror when finished. beginImpl checks the
 * required inputs. finishImpl builds a RemoteInfo from the location, source scope, layout, UUID
 * and branch flag, asks the context to create the repository, and writes settings, snapshot and
 * optional format values into the Git config metadata. Setters hold plain flags and values that
 * finishImpl reads, so they take effect only if set before finishing.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.Scope;
import com.miratra.svngitkit.core.internal.SvnUrlMapping;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiffEditor extends BaseEditor {

    private Scope source;
    private final BranchInfo layout;
    private final Location location;
    private GitSvnSettings options;
    private boolean createIntermediate;
    private String uuid;
    private boolean checkReachable;
    private boolean skipExisting;
    private String trunkPath;
    private boolean createBranches;
    private boolean createTrunk;
    private boolean forceLayout;
    private int logLimit;
    private int batchSize;

    /**
     * Uses SvnUrlMapping as source scope.
     */
    public DiffEditor(GitSvnRepository currentContext, RepositoryLocation repositoryUrl, BranchInfo layout, Location location, @NotNull GitSvnSettings options) {
        // The mapping starts with a null source URL; setSourceUrl can replace it later.
        this(currentContext, new SvnUrlMapping(repositoryUrl, null), layout, location, options);
    }

    public DiffEditor(GitSvnRepository currentContext, Scope source, BranchInfo layout, Location location, GitSvnSettings options) {
        super(currentContext);

        this.source = source;
        this.layout = layout;
        this.location = location;
        this.options = options;

        applyOptions(options);
    }

    @Override
    protected void beginImpl() {
        Log.requireNonNull(source);
        Log.requireNonNull(source.getTarget());
        Log.requireNonNull(layout);
        Log.requireNonNull(location);
    }

    @Override
    @SneakyThrows
    public void finishImpl(CommitOption commitOption) {
        // With skipExisting set, an existing detached branch for the location makes finishing a
        // no-op: nothing is created or saved.
        if (skipExisting && context.getMetadata().getDetachedBranch(location) != null) {
            return;
        }

        RemoteInfo repositoryInfo = new RemoteInfo(location, source, layout, uuid, createBranches);

        // Reachability is checked before createRepository runs, so this failure is thrown before
        // any creation step.
        if (checkReachable && !context.getFetchState(repositoryInfo).isReachable()) {
            throw new GitKitException2("Not creating repository at " + context.getLayout().getDirectory().getAbsolutePath() + ": SVN repository is unreachable");
        }

        context.createRepository(repositoryInfo, createTrunk, createIntermediate, trunkPath, options);

        GitConfigFile metadata = context.getMetadata();
        metadata.saveSettings(options);
        metadata.setSnapshot(location, forceLayout);

        // Zero is the off value for both counts; any other value, including a negative one, is
        // written.
        if (logLimit != 0) {
            metadata.setSmartgitFormat(logLimit);
        }
        if (batchSize != 0) {
            metadata.setSubgitFormat(batchSize);
        }

        // Settings, snapshot and formats are persisted by this one save at the end, so an
        // exception in an earlier step is thrown before it.
        metadata.save();
    }

    @Override
    protected void init() {
        setCheckReachable(false);
        setSkipExisting(false);
        // createIntermediate and forceLayout are not set here; createIntermediate is taken from
        // the options by applyOptions.
        setUuid((String) null);
        setTrunkPath((String) null);
        setCreateBranches(false);
        setCreateTrunk(false);
        setLogLimit(GitSvnRepository.retryCount);
        setBatchSize(GitSvnRepository.threadLimit);
    }

    public void setCheckReachable(boolean checkReachable) {
        this.checkReachable = checkReachable;
    }

    public void setSkipExisting(boolean skipExisting) {
        this.skipExisting = skipExisting;
    }

    public void setSourceUrl(@Nullable RepositoryLocation sourceUrl) {
        // Only valid while the source is an SvnUrlMapping, as the first constructor creates. The
        // target is kept and only the source URL, which may be null, is replaced.
        Log.require(source instanceof SvnUrlMapping);
        source = new SvnUrlMapping(source.getTarget(), sourceUrl);
    }

    public void setUuid(@Nullable String uuid) {
        this.uuid = uuid;
    }

    public void setCreateIntermediate(boolean createIntermediate) {
        this.createIntermediate = createIntermediate;
    }

    public void setTrunkPath(@Nullable String trunkPath) {
        this.trunkPath = trunkPath;
    }

    public void setCreateBranches(boolean createBranches) {
        this.createBranches = createBranches;
    }

    public void setCreateTrunk(boolean createTrunk) {
        this.createTrunk = createTrunk;
    }

    public void setForceLayout(boolean forceLayout) {
        this.forceLayout = forceLayout;
    }

    public void setLogLimit(int logLimit) {
        this.logLimit = logLimit;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    private void applyOptions(GitSvnSettings options) {
        // Stores the options again and copies only isCreateIntermediate from them; the full
        // options reach createRepository and saveSettings in finishImpl.
        this.options = options;
        setCreateIntermediate(this.options.isCreateIntermediate());
    }
}
