/*
 * Walks every branch and tag ref of the repository and reports, through a RevisionImportListener,
 * how each ref that passes the filters relates to its fetched SVN history. finishImpl stops with a
 * warning when no remotes are configured. Otherwise enumerateBranches resolves each ref's commit,
 * hands it to processBranch and reports progress to the CommitOption. processBranch walks the
 * ref's history and splits two ways. With no fetched SVN commit it runs a consistency check, and
 * with a fetched commit it matches the history to a remote config and applies the remote filter.
 * The setters change fields that processBranch reads during the run.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.CommitHistory;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.util.Collection;

import lombok.SneakyThrows;

import org.jetbrains.annotations.Nullable;

public class DefaultFilter extends BaseEditor
{
    /**
     * A null filter accepts every remote, and the default accepts only refs whose remote equals
     * Location.SVN.
     */
    private Location remoteFilter;
    /**
     * HEAD is reported only when includeHead is set, and every other ref only when includeOthers
     * is set; they default to false and true.
     */
    private boolean includeHead;
    /**
     * Receives one onRevisionImported call per reported ref. It defaults to the no-op listener,
     * and beginImpl requires it to be non-null.
     */
    private RevisionImportListener callback;
    private boolean includeOthers;

    public DefaultFilter(GitSvnRepository context)
    {
        super(context);
        this.remoteFilter = Location.SVN;
        this.callback = RevisionImportListener.NOOP;
        this.includeHead = false;
        this.includeOthers = true;
    }

    @Override
    protected void finishImpl(CommitOption callback)
    {
        // With no remotes, no ref is walked and the listener is never called.
        if (context.getRemoteConfig().getAllRemotes().size() == 0)
        {
            Log.getLogger().warn("No svn remotes found in the repository " + context.getLayout().getRoot());
            return;
        }

        enumerateBranches(callback);
    }

    private void enumerateBranches(CommitOption callback)
    {
        int counter = 0;
        final Collection<Ref2> branches = context.getListBranchAndTagRefs();
        for (Ref2 branch : branches)
        {
            CommitId commit = context.resolveCommit(branch);
            processBranch(branch, commit);
            // Progress is reported after each ref, from (0, n) up to (n-1, n) for n refs, and refs
            // skipped by the filters still count.
            callback.onRange(counter++, branches.size());
        }
    }

    @Override
    protected void beginImpl()
    {
        Log.requireNonNull(callback);
    }

    public void setIncludeHead(boolean includeHead)
    {
        this.includeHead = includeHead;
    }

    public void setIncludeOthers(boolean includeOthers)
    {
        this.includeOthers = includeOthers;
    }

    public void setRemoteFilter(@Nullable Location remoteFilter)
    {
        this.remoteFilter = remoteFilter;
    }

    public void setCallback(RevisionImportListener callback)
    {
        this.callback = callback;
    }

    @SneakyThrows
    private void processBranch(final Ref2 branchRefName, final CommitId branchCommitHead)
    {
        Log.getLogger().debug("Branches enumeration, processing reference " + branchRefName);
        boolean isHead = Ref2.head.equals(branchRefName);
        // && binds tighter than ||, so this skips HEAD unless includeHead is set, and skips every
        // other ref unless includeOthers is set.
        if (isHead && !includeHead || !isHead && !includeOthers)
        {
            return;
        }

        Log.getLogger().debug("Walking through history");
        CommitHistory historyWalker = context.openHistory(branchCommitHead);
        // The count returned by the walk is what the listener later receives as the ref's local
        // commit count.
        int localCommitCount = historyWalker.walkHistory();
        Log.getLogger().debug("Walking through history finished, local commits number is " + localCommitCount);

        final boolean hasNoLocalHeadCommit = historyWalker.hasNoHeadCommit();
        // With no fetched SVN commit, the ref must not be claimed by any remote, and only HEAD is
        // reported: no remote, zero commits, isLocal true, no binding and revision -1.
        if (hasNoLocalHeadCommit)
        {
            Log.getLogger().debug("History has no fetched commit, checking for repository consistency");
            checkConsistency(branchRefName, historyWalker.getRemote());
            Log.getLogger().debug("Consistency check finished, repository is consistent");
            if (Ref2.head.equals(branchRefName))
            {
                callback.onRevisionImported(null, branchRefName, context.resolveCommit(Ref2.head), 0, true, null, -1, context.isTrackingBranch(branchRefName), false);
            }
        }
        else
        {
            Log.getLogger().debug("History has no fetched commits");

            final RemoteInfo remoteConfig = historyWalker.getRemote();
            // A fetched commit whose URL matches no configured remote stops the whole enumeration
            // with an exception instead of skipping the ref.
            if (remoteConfig == null)
            {
                throw new GitKitException2("No remote matches " + historyWalker.getRemoteUrl() + " (commit " + branchCommitHead + " of " + branchRefName + "), check configuration of repository at " + context.getLayout().getRoot());
            }
            Log.getLogger().debug("Corresponding remote config found");

            final Location remote = remoteConfig.getLocation();
            // Refs of other remotes are still walked but are not reported.
            if (remoteFilter == null || remote.equals(remoteFilter))
            {
                final BranchInfo remoteInfo = remoteConfig.getFetchSpec();
                Log.getLogger().debug("Checking if branch is local");
                // A ref counts as local when the remote's fetch spec has no ref spec that maps it.
                final boolean isLocal = remoteInfo.findRefSpecForPath(branchRefName) == null;
                Log.getLogger().debug("Branch is " + (isLocal ? "local" : "remote"));

                BranchBinding branchName = historyWalker.getBranch();
                Log.requireNonNull(branchName);

                // Without a branch binding, the local commit count is reported as zero.
                if (branchName == null)
                {
                    localCommitCount = 0;
                }

                Log.getLogger().debug("Checking is the branch is configured to track another branch");
                final boolean trackRemoteBranch = context.isTrackingBranch(branchRefName);
                Log.getLogger().debug("Branch is" + (trackRemoteBranch ? "" : " not") + " configured to track another branch");

                // The tags flag is true only when the remote's fetch spec defines a tags ref.
                final boolean svnTagsPath = remoteInfo.getTagsRef() != null;
                final long revision = historyWalker.getRevisionNumber();

                callback.onRevisionImported(remote, branchRefName, branchCommitHead, localCommitCount, isLocal, branchName, revision, trackRemoteBranch, svnTagsPath);
            }
        }

        Log.getLogger().debug("Finished processing of branch " + branchRefName);
    }

    /**
     * Passes at once when the history already named a remote. Otherwise it fails if the fetch spec
     * of any visible remote maps the ref, because such a ref is expected to carry a fetched SVN
     * commit.
     */
    private void checkConsistency(final Ref2 branchRefName, RemoteInfo branchRemote) throws GitKitException2
    {
        if (branchRemote != null)
        {
            return;
        }

        for (RemoteInfo remote : context.getRemoteConfig().getVisibleRemotes())
        {
            final BranchInfo remoteInfo = remote.getFetchSpec();
            if (remoteInfo.findRefSpecForPath(branchRefName) != null)
            {
                throw new GitKitException2("Repository at " + context.getLayout().getRoot() + " is inconsistent (remote reference \"" + branchRefName +
                    "\" corresponds to SVN remote \"" + remote.getLocation() + "\", but has no fetched SVN commit). \n\nPlease re-clone the repository from scratch");
            }
        }
    }
}
