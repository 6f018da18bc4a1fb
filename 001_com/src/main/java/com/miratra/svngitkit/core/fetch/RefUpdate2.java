/*
 * Moves, deletes and links git refs named by Ref2. Each name is translated to a git path through
 * the repository's RefNameCodec and the change is applied with JGit's RefUpdate. setRefWithLog is
 * the common path for direct updates: a null commit deletes the ref, any other commit is
 * force-written, and any result other than FAST_FORWARD, FORCED, NEW or NO_CHANGE becomes a
 * GitKitException2. applyWithCallback first resolves a ref through symbolic links. When that ref
 * is the one HEAD points at and its tree changes, a GitRepositoryWriter writes the new tree while
 * HEAD is briefly detached, and only then does the ref itself move. As a BaseEditor, an instance
 * sets one ref to one commit in finishImpl.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.RefNameCodec;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.Log;

import java.io.IOException;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefUpdate2 extends BaseEditor
{
    private final Ref2 refName;
    private final CommitId commit;

    @Nullable
    public static CommitId setRef(final GitSvnRepository context, final Ref2 refName)
    {
        // A null commit makes setRefWithLog delete the ref, so this removes refName and returns
        // the id it held.
        return RefUpdate2.setRefKeepLog(context, refName, null, true);
    }

    @Nullable
    public static CommitId setRefKeepLog(GitSvnRepository context, final Ref2 refName, final CommitId commit, boolean force)
    {
        return RefUpdate2.setRefWithLog(context, refName, commit, force, null, null);
    }

    @Nullable
    @SneakyThrows
    public static CommitId setRefWithLog(GitSvnRepository context, final Ref2 refName, final CommitId newCommit, boolean force, PersonIdent who, String message)
    {
        try
        {
            final BranchName gitRef = context.getUrlProviderChecked().toPath(refName);

            // The second argument of JGit's updateRef is its detach flag. When it is true, a
            // symbolic ref such as HEAD is rewritten itself rather than the branch it points to,
            // which is how setHeadCommit detaches HEAD.
            RefUpdate ru = context.getRepository().updateRef(gitRef.getName(), force);
            ObjectId targetId = newCommit != null ? newCommit.getObjectId() : null;

            // The reflog identity and message are set only when an identity is given, and the
            // update status is appended to the message.
            if (who!=null) {
                ru.setRefLogIdent(who);
                ru.setRefLogMessage(message, true);
            }

            RefUpdate.Result result;
            if (targetId == null)
            {
                // force delete
                ru.setForceUpdate(true);
                result = ru.delete();
            }
            else
            {
                ru.setNewObjectId(targetId);
                // forceUpdate writes the new id whether or not it fast-forwards the old one.
                result = ru.forceUpdate();
            }
            // Any other result, such as REJECTED or LOCK_FAILURE, becomes an IOException, which is
            // then wrapped as a GitKitException2.
            if (result != RefUpdate.Result.FAST_FORWARD && result != RefUpdate.Result.FORCED && result != RefUpdate.Result.NEW && result != RefUpdate.Result.NO_CHANGE)
            {
                throw new IOException("Could not update '" + refName + "' to " + newCommit);
            }
            // Returns the id the ref held before the update, passed through CommitId.ofNonZero.
            return CommitId.ofNonZero(ru.getOldObjectId());
        }
        catch (IOException e)
        {
            throw GitKitException2.wrap(e);
        }
    }

    public static void pointHeadTo(GitSvnRepository context, final Ref2 refName)
    {
        linkHead(context, Ref2.head, refName);
    }

    public static void applyRemoteState(final GitSvnRepository context, final Ref2 refName, GitRef remoteState)
    {
        final RefNameCodec provider = context.getUrlProviderChecked();
        final BranchName gitRef = provider.toPath(refName);

        // A commit state sets the ref without detaching. A branch-name state makes it a symbolic
        // ref to that branch. Any other state is rejected.
        if (remoteState.holdsCommitId())
        {
            setRefKeepLog(context, refName, remoteState.getCommit(), false);
        }
        else if (remoteState.holdsBranchName())
        {
            RefUpdate2.linkRef(context, gitRef, remoteState.getPath());
        }
        else
        {
            throw new UnsupportedOperationException();
        }
    }

    public static void applyWithCallback(final @NotNull GitSvnRepository context, final @NotNull Ref2 sourceRef, final @NotNull GitRef state, final @NotNull GitRepositoryWriter callback)
    {
        // Following symbolic refs first means a call on HEAD updates the branch HEAD points to,
        // and applyIfChanged can compare that branch with HEAD's own leaf.
        final Ref2 gitRef = resolveBranchRef(context, sourceRef);
        applyAndVerify(context, gitRef, state, callback);
    }

    public RefUpdate2(GitSvnRepository context, Ref2 refName, CommitId newCommit)
    {
        super(context);
        this.refName = refName;
        this.commit = newCommit;
    }

    @Override
    public void finishImpl(CommitOption option)
    {
        RefUpdate2.setRefKeepLog(context, refName, commit, false);
    }

    @Override
    protected void beginImpl()
    {
        Log.require(refName != null);
    }

    private static void applyAndVerify(final @NotNull GitSvnRepository context, final @NotNull Ref2 sourceRef, final @NotNull GitRef state, final @NotNull GitRepositoryWriter callback)
    {
        // The writer runs before the ref moves, while HEAD still resolves to the old commit that
        // applyIfChanged reads.
        RefUpdate2.applyIfChanged(context, sourceRef, state, callback);
        RefUpdate2.applyRemoteState(context, sourceRef, state);
    }

    private static Ref2 resolveBranchRef(final GitSvnRepository context, final Ref2 origBranchRef)
    {
        final RefNameCodec urlProvider = context.getUrlProviderChecked();

        final BranchName gitBranch = urlProvider.toPath(origBranchRef);
        final Ref resolvedRef = findLeafRef(context.getRepository(), gitBranch);
        // Maps the last ref of the symbolic chain from its git name back to a Ref2.
        return urlProvider.fromPath(BranchName.of(resolvedRef.getName()));
    }

    private static void applyIfChanged(final @NotNull GitSvnRepository context, final @NotNull Ref2 refName, final @NotNull GitRef nextState, final @NotNull GitRepositoryWriter callback)
    {
        // Only a ref checked out through HEAD involves the writer; any other ref is just moved
        // later by applyRemoteState.
        if (!isRefAtHead(context, refName))
        {
            return;
        }

        final CommitId prevCommit = context.resolveCommit(Ref2.head);
        // When HEAD's current tree already matches the new state, the writer is skipped even if
        // the commits differ.
        if (RefUpdate2.sameTarget(context, new GitRef(prevCommit), nextState))
        {
            return;
        }
        callback.end(context);

        // Saves HEAD as it is, symbolic or a commit, so that applyState can restore the same form.
        final GitRef prevState = context.resolveRef(Ref2.head);

        // detach HEAD while the writer applies the new state, then restore it
        RefUpdate2.setHeadCommit(context, prevCommit);
        RefUpdate2.invokeCallback(context, nextState, callback);
        RefUpdate2.applyState(context, prevState);
    }

    /**
     * Compares the trees the two states peel to, not the commit ids.
     */
    private static boolean sameTarget(final @NotNull GitSvnRepository context, final @NotNull GitRef ref1, final @NotNull GitRef ref2)
    {
        return CommitBuilders.peelToTree(context, ref1).equals(CommitBuilders.peelToTree(context, ref2));
    }

    private static void setHeadCommit(final @NotNull GitSvnRepository context, final @NotNull CommitId commitId)
    {
        // Passes true as the detach flag, so HEAD itself is pointed at the commit rather than the
        // branch behind it.
        RefUpdate2.setRefKeepLog(context, Ref2.head, commitId, true);
    }

    private static void applyState(final @NotNull GitSvnRepository context, final @NotNull GitRef state)
    {
        RefUpdate2.applyRemoteState(context, Ref2.head, state);
    }

    /**
     * Any exception from the writer is wrapped as a GitKitException2.
     */
    @SneakyThrows
    private static void invokeCallback(final @NotNull GitSvnRepository context, final @NotNull GitRef state, final @NotNull GitRepositoryWriter callback)
    {
        try
        {
            callback.commitTree(context, state, true);
        }
        catch (Exception e)
        {
            throw GitKitException2.wrap(e);
        }
    }

    private static boolean isRefAtHead(@NotNull GitSvnRepository context, final @NotNull Ref2 refName)
    {
        final BranchName gitRef = context.getUrlProviderChecked().toPath(refName);
        final Repository repository = context.getRepository();
        final Ref ref = findLeafRef(repository, gitRef);
        final Ref head = findLeafRef(repository, BranchName.head);
        // HEAD and the ref match only when both symbolic chains end at equal leaf Refs.
        return head.equals(ref);
    }

    @SneakyThrows
    private static Ref findLeafRef(Repository repository, BranchName gitBranch)
    {
        try
        {
            final Ref ref = repository.findRef(gitBranch.getName());
            return ref.getLeaf();
        }
        catch (IOException e)
        {
            throw GitKitException2.wrap(e);
        }
    }

    public static void linkHead(GitSvnRepository context, Ref2 sourceRef, Ref2 destRef)
    {
        final RefNameCodec urlProvider = context.getUrlProviderChecked();
        BranchName headFromPath = urlProvider.toPath(sourceRef);
        BranchName destRefPath = urlProvider.toPath(destRef);
        linkRef(context, headFromPath, destRefPath);
    }

    @SneakyThrows
    private static void linkRef(final GitSvnRepository context, final BranchName sourceRef, final BranchName destRef)
    {
        try
        {
            if (destRef == sourceRef)
            {
                return;
            }

            RefUpdate ru = context.getRepository().updateRef(sourceRef.getName());
            // link turns sourceRef into a symbolic ref to destRef; with Ref2.head as source, this
            // is how linkHead checks HEAD out onto a branch.
            RefUpdate.Result result = ru.link(destRef.getName());
            if (result != RefUpdate.Result.FAST_FORWARD && result != RefUpdate.Result.FORCED && result != RefUpdate.Result.NEW && result != RefUpdate.Result.NO_CHANGE)
            {
                throw new IOException("Could not update HEAD to " + destRef);
            }
        }
        catch (IOException e)
        {
            throw GitKitException2.wrap(e);
        }
    }
}
