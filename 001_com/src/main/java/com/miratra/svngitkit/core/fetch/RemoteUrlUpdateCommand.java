package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FetchSpec;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RemoteConfig;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.RemoteState;
import com.miratra.svngitkit.core.internal.RepositoryContext;
import com.miratra.svngitkit.core.internal.SimpleUrlSpec;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

/**
 * Editor for one remote's URL, fetch spec and push URL. Any value left unset keeps the one stored
 * now.
 */
public class RemoteUrlUpdateCommand extends BaseEditor
{
    private final Location remote;
    private RepositoryLocation newUrl;
    private FetchSpec newFetchSpec;
    private RepositoryLocation newPushUrl;

    public RemoteUrlUpdateCommand(@NotNull RepositoryContext context, @NotNull Location remote)
    {
        super(context);
        this.remote = remote;
    }

    public void setNewUrl(@NotNull RepositoryLocation newUrl)
    {
        this.newUrl = newUrl;
    }

    public void setNewFetchSpec(@NotNull FetchSpec newFetchSpec)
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

        final FetchSpec prevFetchSpec = remoteInfo.getFetchSpec();
        final RepositoryLocation prevUrl = remoteInfo.getUrl();
        final RepositoryLocation prevPushUrl = remoteInfo.getPushUrl();

        // Unset fields fall back to the stored values, so setting only the URL keeps the current
        // fetch spec.
        final FetchSpec nextFetchSpec = newFetchSpec == null ? prevFetchSpec : newFetchSpec;
        final RepositoryLocation nextUrl = newUrl == null ? prevUrl : newUrl;
        final RepositoryLocation nextPushUrl = newPushUrl == null ? prevPushUrl : newPushUrl;

        // Changing the URL is allowed only for a SimpleUrlSpec. An unchanged URL passes for any
        // spec.
        if (!nextUrl.equals(prevUrl) && !(remoteInfo.getUrlSpec() instanceof SimpleUrlSpec))
        {
            throw new GitKitException2("Unable to update repository URL to " + nextUrl + " : repository URL specification way is too complex to handle");
        }

        final RemoteState remoteState = context.getRemoteState(remoteInfo);
        // When the fetched state can't be reused, it is reset and saved before the new remote
        // entry is written.
        final boolean reuseRepo = canReuseRepository(remoteState, prevUrl, nextUrl);
        if (!reuseRepo)
        {
            remoteState.reset();
            remoteState.save();
        }
        // Options and attributes are carried over unchanged from the old entry.
        remoteConfig.addRemote(new RemoteInfo(remote, nextUrl, nextFetchSpec, nextPushUrl, remoteInfo.getOptions(), remoteInfo.getAttributes()));
        remoteConfig.saveConfig(context, context.getGitConfig(), context.getMetadata());
    }

    /**
     * Reuse is allowed when the URLs are equal, when one lies within the other (for example
     * "root/trunk" and "root/trunk/sub"), or when both lie within the repository root recorded in
     * the remote state.
     */
    private boolean canReuseRepository(RemoteState remoteState, RepositoryLocation prevUrl, RepositoryLocation newUrl)
    {
        if (newUrl.equals(prevUrl) || PathUtils.isWithinPath(newUrl, prevUrl) || PathUtils.isWithinPath(prevUrl, newUrl))
        {
            return true;
        }
        final RepositoryLocation sharedRepoUrl = remoteState.getRepositoryInfo().getRootUrl();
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
