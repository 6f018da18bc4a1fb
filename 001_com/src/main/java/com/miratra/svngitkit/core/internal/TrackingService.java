/*
 * Keeps which remote branch each local branch tracks, storing it in the config file returned by
 * context.getMetadata(). Lookups on refs that are not branches give null, while ensureRef,
 * storeRef and removeRef reject such refs through checkCanTrack. ensureRef derives the tracked
 * branch by walking the ref's commit history, and moveRef finds it by matching a target ref
 * against a remote's bindings; both end in storeRef.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.Ref2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrackingService implements RefStore {
    private final GitSvnRepository context;

    public TrackingService(GitSvnRepository context) {
        this.context = context;
    }

    @Override
    public Ref2 resolve(Ref2 ref) {
        if (!ref.isBranch()) {
            return null;
        }
        return trackingStore().getTracks(ref);
    }

    @Override
    public Location readRef(Ref2 ref) {
        if (!ref.isBranch()) {
            return null;
        }
        return trackingStore().getRemote(ref);
    }

    @Override
    public void ensureRef(Ref2 ref) throws GitKitException2 {
        checkCanTrack(ref, null);
        CommitHistory chain = context.getCommitHistory(ref);
        // The walk runs before the chain is asked for its head, branch and remote.
        chain.walkHistory();

        if (chain.hasNoHeadCommit()) {
            throw new GitKitException2("Local branch " + ref + " has no fetched commits in the history");
        }

        BranchBinding branch = chain.getBranch();
        RemoteInfo remote = chain.getRemote();
        // Both the binding and the remote found by the walk are needed; if either is missing, it
        // is reported as bad configuration or signature.
        if (branch != null && remote != null) {
            storeRef(ref, remote.getLocation(), branch);
        } else {
            throw new GitKitException2("Bad configuration or latest fetched commit signature");
        }
    }

    @Override
    public void moveRef(@NotNull Ref2 ref, @NotNull Location remote, @NotNull Ref2 target) throws GitKitException2 {
        // Looks the target up among the bindings configured for this remote; no match is an error
        // rather than a guess.
        BranchBinding binding = context.getRemoteConfig().forLocation(remote).bindings().findMatching(target);
        if (binding == null) {
            throw new GitKitException2("Ref " + target + " doesn't match any binding for remote " + remote);
        }
        storeRef(ref, remote, binding);
    }

    @Override
    public void storeRef(@NotNull Ref2 ref, @NotNull Location remote, @NotNull BranchBinding binding) throws GitKitException2 {
        checkCanTrack(ref, binding);
        trackingStore().setTracking(ref, remote, binding.getGitReference());
    }

    @Override
    public void markRef(@NotNull Ref2 ref) {
        // Unlike removeRef, this skips checkCanTrack, so it runs for any ref.
        trackingStore().removeBranch(ref);
    }

    @Override
    public void removeRef(@NotNull Ref2 ref) throws GitKitException2 {
        checkCanTrack(ref, null);
        trackingStore().deleteBranch(ref);
    }

    private void checkCanTrack(@NotNull Ref2 ref, @Nullable BranchBinding binding) throws GitKitException2 {
        if (!ref.isBranch()) {
            if (binding != null) {
                // The message names the binding's Git ref when storeRef supplies one.
                throw new GitKitException2("Branch " + ref + " cannot be set to track " + binding.getGitReference() + " because it is not local");
            } else {
                throw new GitKitException2("Branch " + ref + " tracking configuration cannot be changed because it is not local");
            }
        }
    }

    private GitConfigFile trackingStore() {
        return context.getMetadata();
    }
}
