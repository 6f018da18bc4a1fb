/*
 * Rebases one ref onto another by building a CommitMap plan for CommitReplay, and falls back to a
 * ref-writer based rebase when that path throws a SyncException. The plan comes from walking
 * base's history up to the first commit that target's imported list also holds: commits seen
 * before it are new work, and target's imported commits listed before it are the replacements.
 * Trailing pairs with identical trees are mapped directly, the remaining base commits are queued
 * for replay, and every new and old pair is recorded. When nothing needs replaying, base is just
 * moved to target.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.cursor.EntryIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RebaseExecutor {
    private final GitSvnRepository repo;
    private final GitRepositoryWriter refWriter;

    public RebaseExecutor(GitSvnRepository context, GitRepositoryWriter refWriter) {
        this.repo = context;
        this.refWriter = refWriter;
    }

    /**
     * Rebases base onto target by replacing commits; falls back to a plain rebase if that fails.
     *
     * @param base the reference to rebase, HEAD if null
     * @param target the reference to rebase onto
     * @throws GitKitException2
     */
    public void rebase(@Nullable Ref2 base, @NotNull Ref2 target) throws GitKitException2 {
        if (base == null) {
            base = Ref2.head;
        }

        // Only a SyncException triggers the fallback; other exceptions propagate.
        try {
            rebaseWithReplace(base, target);
        } catch (SyncException e) {
            Log.getLogger().warn("Rebase with replace-commit failed: " + e.getMessage() + "; trying to perform \"git rebase\"", e);
            rebaseWithGit(base, target);
        }
    }

    /**
     * baseCommit is the resolved target only when base's last imported commit is also among
     * target's imported commits, otherwise null. The ref written is base's branch as the URL
     * provider reports it.
     */
    private void rebaseWithGit(@NotNull Ref2 base, @NotNull Ref2 target) throws GitKitException2 {
        try {
            CommitId baseCommit = treesDiffer(base, target) ? null : repo.resolve(target);
            BranchName originalBranch = repo.getUrlProviderChecked().getBranch(base);
            GitRef targetRef = new GitRef(originalBranch);
            refWriter.applyChanges(repo, targetRef, baseCommit, repo.resolve(target));
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * A null plan means nothing needs replaying, so base simply takes target's commit.
     */
    private void rebaseWithReplace(@NotNull Ref2 base, @NotNull Ref2 target) {
        RevCommit fromCommit = CommitBuilders.getCommit(repo, base);
        RevCommit toCommit = CommitBuilders.getCommit(repo, target);

        CommitMap plan = findRebasePlan(fromCommit, toCommit);
        if (plan != null) {
            replayWith(plan);
        } else {
            updateRef(base, target);
        }
    }

    /**
     * deferFlush is on, so a SyncException from a merge still runs finishFast in CommitReplay
     * before it reaches rebase.
     */
    private void replayWith(@NotNull CommitMap plan) {
        CommitReplay replay = new CommitReplay(repo, plan, refWriter);
        replay.setListener(new TagRewriter(repo, refWriter, null));
        replay.setDeferFlush(true);
        replay.finish(CommitOption.DEFAULT);
    }

    private void updateRef(@NotNull Ref2 base, @NotNull Ref2 target) {
        CommitId commitId = repo.resolve(target);
        refWriter.end(repo);
        RefUpdate2.applyWithCallback(repo, base, new GitRef(commitId), refWriter);
    }

    @Nullable
    private CommitMap findRebasePlan(@NotNull RevCommit fromCommit, @NotNull RevCommit toCommit) {
        RevWalk walk = new RevWalk(repo.getRepository());
        try {
            return findRebasePlanInWalk(fromCommit, toCommit, walk);
        } finally {
            walk.dispose();
        }
    }

    @Nullable
    private CommitMap findRebasePlanInWalk(@NotNull RevCommit fromCommit, @NotNull RevCommit toCommit, @NotNull RevWalk walk) {
        List<RevCommit> oldImport = CommitBuilders.listImportedCommits(repo, toCommit);
        RevCommit lastImportedCommit = null;
        List<RevCommit> newImport = new ArrayList<>();
        EntryIterator it = CommitBuilders.iterate(walk, fromCommit);
        while (it.hasNext()) {
            RevCommit commit = (RevCommit) it.next();
            if (containsCommit(oldImport, commit)) {
                lastImportedCommit = commit;
                break;
            }
            newImport.add(commit);
        }
        // subList returns a view, so removals made later by matchFromTail also change the backing
        // list.
        oldImport = truncateBefore(oldImport, lastImportedCommit);

        return buildPlan(newImport, oldImport, lastImportedCommit);
    }

    @Nullable
    private CommitMap buildPlan(@NotNull List<RevCommit> newImport, @NotNull List<RevCommit> oldImport, RevCommit lastImportedCommit) {
        CommitMap plan = createPlan();
        if (isEmptyList(newImport)) {
            return null;
        }

        RevCommit fromParent = Log.assertNotNull(lastOrNull(newImport));
        if (!hasNoParents(fromParent)) {
            matchFromTail(newImport, oldImport, plan);
            if (isEmptyList(newImport)) {
                return null;
            }
        }

        RevCommit toParent = newImport.get(0);
        // With no replacements left, the commit where the walk stopped is used; the assertion
        // fails if that is null too.
        RevCommit replaced = Log.assertNotNull((oldImport.size() == 0) ? lastImportedCommit : oldImport.get(0));

        mapCommits(plan, oldImport, toParent);
        mapParent(fromParent, replaced, plan);
        mapPairs(plan, newImport, oldImport);
        return plan;
    }

    private void mapPairs(@NotNull CommitMap plan, @NotNull List<RevCommit> newImport, @NotNull List<RevCommit> oldImport) {
        for (RevCommit from : newImport) {
            CommitId fromId = CommitId.of(from.getId());
            for (RevCommit to : oldImport) {
                plan.addPair(fromId, CommitId.of(to.getId()));
            }
        }
    }

    private boolean isEmptyList(@NotNull List<RevCommit> newImport) {
        return newImport.size() == 0;
    }

    @NotNull
    private CommitMap createPlan() {
        return new DefaultMergeState();
    }

    private void mapCommits(@NotNull CommitMap plan, @NotNull List<RevCommit> oldImport, @NotNull RevCommit toParent) {
        markRemoved(plan, oldImport);
        plan.setHead(repo.resolveRef(Ref2.head));
        plan.push(CommitId.ofNonZero(toParent));
    }

    private void mapParent(@NotNull RevCommit fromParent, @NotNull RevCommit replaced, @NotNull CommitMap plan) {
        if (!hasNoParents(fromParent)) {
            mapReplaced(plan, fromParent.getParent(0), replaced);
        } else {
            mapAdded(plan, fromParent, replaced);
        }
    }

    /**
     * Returns true when the last entry of base's imported commits is missing from target's
     * imported commits; no trees are compared. Asserts that base has at least one imported commit.
     */
    private boolean treesDiffer(Ref2 base, Ref2 target) {
        RevCommit fromCommit = CommitBuilders.getCommit(repo, base);
        List<RevCommit> fromReferences = CommitBuilders.listImportedCommits(repo, fromCommit);
        RevCommit fromParent = Log.assertNotNull(lastOrNull(fromReferences));
        RevCommit toCommit = CommitBuilders.getCommit(repo, target);
        List<RevCommit> toReferences = CommitBuilders.listImportedCommits(repo, toCommit);
        return !containsCommit(toReferences, fromParent);
    }

    private boolean hasNoParents(@NotNull RevCommit fromParent) {
        return fromParent.getParentCount() == 0;
    }

    /**
     * Maps the last entries of both lists to each other while their root trees are identical and
     * removes them, so those commits need no replay; stops at the first mismatch or when either
     * list runs out.
     */
    private void matchFromTail(@NotNull List<RevCommit> newImport, @NotNull List<RevCommit> oldImport, CommitMap plan) {
        RevCommit from, to;
        while (true) {
            from = lastOrNull(newImport);
            to = lastOrNull(oldImport);
            if (from == null || to == null || !sameTree(from, to)) {
                break;
            }

            mapReplaced(plan, from, to);

            newImport.remove(from);
            oldImport.remove(to);
        }
    }

    private void markRemoved(@NotNull CommitMap plan, @NotNull List<RevCommit> oldImport) {
        for (RevCommit commit : oldImport) {
            plan.markDone(CommitId.ofNonZero(commit));
        }
    }

    private void mapReplaced(@NotNull CommitMap plan, @NotNull RevCommit from, @NotNull RevCommit to) {
        plan.putMapping(CommitId.ofNonZero(from.getId()), CommitId.ofNonZero(to.getId()));
    }

    private void mapAdded(@NotNull CommitMap plan, @NotNull RevCommit fromParent, @NotNull RevCommit replaced) {
        plan.putRootMapping(CommitId.ofNonZero(fromParent.getId()), CommitId.ofNonZero(replaced.getId()));
    }

    /**
     * Returns the list unchanged when lastImportedCommit is null or not in it.
     */
    @NotNull
    private List<RevCommit> truncateBefore(@NotNull List<RevCommit> oldImport, @Nullable RevCommit lastImportedCommit) {
        if (lastImportedCommit == null) {
            return oldImport;
        }
        int tail = indexOfCommit(oldImport, lastImportedCommit);
        if (tail == -1) {
            return oldImport;
        } else {
            return oldImport.subList(0, tail);
        }
    }

    private int indexOfCommit(@NotNull List<RevCommit> newImport, @NotNull RevCommit lastImportedCommit) {
        for (int i = 0; i < newImport.size(); i++) {
            if (sameId(newImport.get(i), lastImportedCommit)) {
                return i;
            }
        }
        return -1;
    }

    private boolean containsCommit(@NotNull List<RevCommit> references, @NotNull RevCommit commit) {
        for (RevCommit ref : references) {
            if (sameId(ref, commit)) {
                return true;
            }
        }
        return false;
    }

    private boolean sameId(@NotNull RevCommit ref, @NotNull RevCommit commit) {
        return ref.getId().equals(commit.getId());
    }

    private boolean sameTree(@NotNull RevCommit fromImported, @NotNull RevCommit toImported) {
        return fromImported.getTree().getId().equals(toImported.getTree().getId());
    }

    @Nullable
    private <T> T lastOrNull(@NotNull List<T> list) {
        if (list.size() == 0) {
            return null;
        }
        return list.get(list.size() - 1);
    }
}
