/*
 * Rewrites the configuration of one SVN remote, replacing its URL or fetch spec while keeping its
 * other settings. It clears stored repository identity when the new URL may point at a different
 * repository. Callers set the new values before finishing. finishImpl merges them with the stored
 * remote entry and refuses a URL change when the remote's scope is not an SvnUrlMapping. It then
 * writes the rebuilt entry back through RemoteConfig.saveConfig, together with the git config and
 * metadata.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RemoteConfig;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.SvnUrlMapping;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

public class RemoteUrlUpdateCommand extends BaseEditor
{
    private final Location remote;
    private RepositoryLocation newUrl;
    private BranchInfo newFetchSpec;
    private RepositoryLocation newPushUrl;

    public RemoteUrlUpdateCommand(@NotNull GitSvnRepository context, @NotNull Location remote)
    {
        super(context);
        this.remote = remote;
    }

    public void setNewUrl(@NotNull RepositoryLocation newUrl)
    {
        this.newUrl = newUrl;
    }

    public void setNewFetchSpec(@NotNull BranchInfo newFetchSpec)
    {
        this.newFetchSpec = newFetchSpec;
    }

    @Override
    protected void beginImpl()
    {
        Log.requireNonNull(remote);
    }

    @Override
    @SneakyThrows
    protected void finishImpl(CommitOption callback)
    {
        final RemoteConfig remoteConfig = context.getRemoteConfig();
        final RemoteInfo remoteInfo = remoteConfig.getRemote(remote);

        final BranchInfo prevFetchSpec = remoteInfo.getFetchSpec();
        final RepositoryLocation prevUrl = remoteInfo.getUrl();
        final RepositoryLocation prevPushUrl = remoteInfo.getOldUrl();

        // Each unset value falls back to the stored one, so finishing with no setter called
        // rewrites the remote with its current values and clears nothing.
        final BranchInfo nextFetchSpec = newFetchSpec == null ? prevFetchSpec : newFetchSpec;
        final RepositoryLocation nextUrl = newUrl == null ? prevUrl : newUrl;
        final RepositoryLocation nextPushUrl = newPushUrl == null ? prevPushUrl : newPushUrl;

        // Only a remote whose scope is an SvnUrlMapping can have its URL changed; an unchanged URL
        // passes for any scope.
        if (!nextUrl.equals(prevUrl) && !(remoteInfo.getScope() instanceof SvnUrlMapping))
        {
            throw new GitKitException2("Unable to update repository URL to " + nextUrl + " : repository URL specification way is too complex to handle");
        }

        final FetchState remoteState = context.getFetchState(remoteInfo);
        // When the fetched state can't be reused, its stored UUID and repository root are cleared
        // (each saved) before the new remote entry is written.
        final boolean reuseRepo = canReuseRepository(remoteState, prevUrl, nextUrl);
        if (!reuseRepo)
        {
            remoteState.clearUuid();
            remoteState.clearRepositoryRoot();
        }
        // UUID rewriting and strict mode are carried over from the old entry.
        remoteConfig.addRemote(new RemoteInfo(remote, nextUrl, nextFetchSpec, nextPushUrl, remoteInfo.getRewriteUuid(), remoteInfo.isStrict()));
        remoteConfig.saveConfig(context, context.getGitConfig(), context.getMetadata());
    }

    /**
     * Reuse is allowed when the URLs are equal, or when either lies within the other, since
     * isWithinPath is tried in both orders. For example, moving from a repository's trunk URL to
     * its parent keeps the state. Failing those tests, reuse is allowed when the saved repository
     * root passes isWithinPath against both URLs.
     */
    private boolean canReuseRepository(FetchState remoteState, RepositoryLocation prevUrl, RepositoryLocation newUrl)
    {
        if (newUrl.equals(prevUrl) || PathUtils.isWithinPath(newUrl, prevUrl) || PathUtils.isWithinPath(prevUrl, newUrl))
        {
            return true;
        }
        // The root comes from the stored fetch config. When it is absent, only the equality and
        // nesting tests above can allow reuse.
        final RepositoryLocation sharedRepoUrl = remoteState.loadConfig().getReposRoot();
        if (sharedRepoUrl != null)
        {
            if (PathUtils.isWithinPath(sharedRepoUrl, prevUrl) && PathUtils.isWithinPath(sharedRepoUrl, newUrl))
            {
                return true;
            }
        }
        return false;
    }
}
