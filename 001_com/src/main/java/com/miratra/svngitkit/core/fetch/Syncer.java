/*
 * Moves the working state and HEAD to one target commit through a GitRepositoryWriter. The target
 * is chosen before finishing: directly, from a branch binding's ref, or by resolveRevision, which
 * maps an SVN revision to a commit. finishImpl first has the writer end and write the target's
 * tree. It then points master at the target when fetchHead is set, and finally sets HEAD to it.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.CommitRange;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.internal.CommitHistory;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;

import java.io.IOException;

import lombok.SneakyThrows;

public class Syncer extends BaseEditor
{
    private final GitRepositoryWriter callback;
    private CommitId target;
    private boolean fetchHead;

    public Syncer(GitSvnRepository context, GitRepositoryWriter callback)
    {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void finishImpl(CommitOption callbackOpt)
    {
        // The writer runs before any ref moves, so an exception here leaves master and HEAD where
        // they were.
        applyTarget(target);

        if (fetchHead)
        {
            new RefUpdate2(context, Ref2.master, target).finish(CommitOption.NOOP);
        }
        // HEAD is updated without the detach flag, so JGit follows a symbolic HEAD and moves the
        // branch it points to.
        new RefUpdate2(context, Ref2.head, target).finish(CommitOption.NOOP);
    }

    @Override
    protected void beginImpl()
    {
        Log.requireNonNull(callback);
    }

    @Override
    protected void init()
    {
        setFetchHead(false);
    }

    public void setFetchHead(boolean fetchHead)
    {
        this.fetchHead = fetchHead;
    }

    public void setTarget(CommitId target)
    {

        this.target = target;
    }

    public void setTargetFromRef(BranchBinding branch)
    {
        this.target = context.resolveCommit(branch.getGitReference());
    }

    @SneakyThrows
    public void resolveRevision(final BranchBinding branch, long revision)
    {
        // A revision of -1 means the remote's latest revision. Example: asking for -1 with latest
        // 120 and the branch head at 100 takes the first branch below, and since 120 does not
        // exceed the latest, the walker's head commit becomes the target. Asking for 90 with the
        // head at 100 looks 90 up in the commit range.
        final Ref2 gitRef = branch.getGitReference();
        CommitHistory walker = context.openHistory(gitRef);
        walker.walkHistory();

        long headRevision = walker.getRevisionNumber();
        if (walker.getRemote() == null || walker.getBranch() == null)
        {
            throw new GitKitException2("Cannot find remote for " + walker.getRemoteUrl());
        }

        FetchState remoteState = context.getFetchState(walker.requireRemote());
        long maxRevision = -1;
        if (revision == -1)
        {
            maxRevision = remoteState.getRemoteLatestRevision();
            revision = maxRevision;
        }

        // When the branch has no fetched commit or stops below the wanted revision, the walker's
        // head commit becomes the target, and a revision beyond the remote's latest is an error.
        if (walker.hasNoHeadCommit() || headRevision < revision)
        {
            if (maxRevision == -1)
            {
                maxRevision = remoteState.getRemoteLatestRevision();
            }

            if (maxRevision < revision)
            {
                throw new GitKitException2("Cannot find revision " + revision + " in the branch " + gitRef + " history");
            }
            else
            {
                this.target = CommitId.ofNonZero(walker.getHeadCommit());
            }
        }
        else
        {
            CommitRange map = remoteState.getCommitRange(branch.getGitReference());
            CommitId commit;
            // revision is still -1 here only when the remote reported -1 as its latest revision,
            // and then the range's last hash is used.
            if (revision != -1)
            {
                commit = map.getCommit(revision);
            }
            else
            {
                commit = map.getLastHash();
            }
            // A revision missing from the range fails instead of leaving the previous target in
            // place.
            if (commit == null)
            {
                throw new GitKitException2("Cannot find commit by revision " + revision);
            }
            this.target = commit;
        }
    }


    @SneakyThrows
    private void applyTarget(final CommitId commit)
    {
        try
        {
            applyTargetUnchecked(commit);
        }
        catch (IOException cause)
        {
            throw GitKitException2.wrap(cause);
        }
    }

    private void applyTargetUnchecked(CommitId commit) throws IOException
    {
        // end is called on the writer before commitTree, the same order RefUpdate2.applyIfChanged
        // uses.
        callback.end(context);
        callback.commitTree(context, new GitRef(commit), true);
    }
}
