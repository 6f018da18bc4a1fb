/*
 * Rewrites a set of commits onto new parents, driven by a CommitMap that holds the pending
 * commits, old-to-new mappings, done marks and an interrupted flag. finishImpl either takes the
 * fast path or, after resuming any interrupted step from the index, replays the pending commits
 * through writeReplayed and recordMapping and then moves HEAD to the map's result ref. Unless
 * noRefUpdate is set, each written or mapped commit gets an artificial HEAD reflog entry so gc
 * keeps it, and the HEAD reflog is backed up before replay and restored after. With deferFlush
 * off, the map is saved after each step so a run that stops can be resumed.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.CommitDescriptor;
import com.miratra.svngitkit.core.internal.CommitRewriter;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;

public class CommitReplay extends BaseEditor {
    private final CommitMap replayFields;
    private final GitRepositoryWriter refWriter;
    /**
     * When true, reflog backup and restore, gc protection and refWriter calls are skipped, and
     * replayed commits reuse the original tree instead of a merged one.
     */
    private boolean noRefUpdate;
    /**
     * When false, the map is saved after each step and marked interrupted before each tree merge;
     * a SyncException during merging then skips finishFast.
     */
    private boolean deferFlush;
    /**
     * Set from allowEmpty; when true, finishImpl skips replay and goes straight to finishFast.
     */
    private boolean commitOnly;
    private boolean backupRef;
    private ReplayListener listener;

    public CommitReplay(@NotNull GitSvnRepository context, boolean allowEmpty, @NotNull GitRepositoryWriter refWriter) {
        super(context);
        this.refWriter = refWriter;
        this.replayFields = new ReplaceCommitState(context);
        this.commitOnly = allowEmpty;
        this.listener = ReplayListener.NONE;
    }

    public CommitReplay(GitSvnRepository context, CommitId committedCommit, CommitId toCommit, GitRepositoryWriter refWriter) {
        this(context, committedCommit, toCommit, false, refWriter);
    }

    /**
     * With dryRun, committedCommit's metadata is copied onto a new commit whose only parent is
     * toCommit, and that commit becomes the target. If the two ids are equal the map gets no
     * range; otherwise every ref is resolved up front and handed to the map with the range.
     */
    public CommitReplay(@NotNull GitSvnRepository context, @NotNull CommitId committedCommit, @NotNull CommitId toCommit, boolean dryRun, @NotNull GitRepositoryWriter refWriter) {
        super(context);
        this.refWriter = refWriter;
        if (dryRun) {
            CommitBuilder builder = CommitBuilders.newBuilder(context.parseCommit(committedCommit));
            builder.setParentId(toCommit.getObjectId());
            toCommit = context.insertCommit(builder);
        }

        if (toCommit.equals(committedCommit)) {
            this.replayFields = new ReplaceCommitState(context);
        } else {
            Collection<Ref2> refs = context.listRefs();
            Collection<CommitId> newRefs = new ArrayList<>(refs.size());
            for (Ref2 ref : refs) {
                CommitId newRef = context.resolve(ref);
                newRefs.add(newRef);
            }
            this.replayFields = new ReplaceCommitState(context, committedCommit, toCommit, newRefs);
            this.listener = ReplayListener.NONE;
        }
    }

    public CommitReplay(@NotNull GitSvnRepository context, @NotNull CommitMap replayFields, @NotNull GitRepositoryWriter refWriter) {
        super(context);
        this.refWriter = refWriter;
        this.replayFields = replayFields;
        this.listener = ReplayListener.NONE;
    }

    /**
     * Order matters: the ref writer is ended and the reflog backed up before any commit is
     * written, and HEAD moves only after all pending commits are done. The flush in finally also
     * runs on failure, but not while the map is interrupted with deferFlush off.
     */
    @Override
    protected void finishImpl(CommitOption option) {
        if (commitOnly) {
            finishFast();
            return;
        }

        context.resolve(Ref2.head);
        try {
            // An interrupted map means an earlier run stopped in the middle of a commit; that
            // commit is completed from the current index instead of merging again.
            if (replayFields.isInterrupted()) {
                rebaseWithIndex();
            } else {
                GitRef head = context.getRef(Ref2.head);
                replayFields.setHead(head);

                if (!noRefUpdate) {
                    refWriter.end(context);
                }

                saveReflogBackup();
                // Protect from gc both original and replayed versions of mapped commits.
                updateMappedCommits();

                // replayRoot writes a commit for HEAD only if the map holds a root mapping for it.
                if (head.hasCommit())
                    replayRoot(context.parseCommit(head.getCommit()));
            }
            listener.beforeReplay(replayFields);

            replayCommits();

            updateHead();
            listener.afterReplay(replayFields);
            restoreReflog();
            replayFields.cleanup();
        } finally {
            if (deferFlush || !replayFields.isInterrupted()) {
                context.flush();
            }
        }
    }

    @Override
    protected void beginImpl() {
    }

    @NotNull
    public CommitMap getCommitMap() {
        return replayFields;
    }

    public void setNoRefUpdate(boolean noRefUpdate) {
        this.noRefUpdate = noRefUpdate;
    }

    public void setDeferFlush(boolean deferFlush) {
        this.deferFlush = deferFlush;
    }

    public void setListener(@NotNull ReplayListener listener) {
        this.listener = listener;
    }

    private void saveReflogBackup() {
        if (noRefUpdate)
            return;

        backupRef = CommitBuilders.backupReflog(context, Ref2.head, "reflog.HEAD.backup");
    }

    private void restoreReflog() {
        if (noRefUpdate)
            return;

        CommitBuilders.restoreReflog(context, Ref2.head, "reflog.HEAD.backup", backupRef);
        context.flush();
    }

    /**
     * Does nothing without a result ref; otherwise, unless noRefUpdate is set, lets refWriter
     * commit that ref's tree, then points HEAD at it and flushes.
     */
    private void updateHead() {
        GitRef mapped = replayFields.getResultRef();
        if (mapped == null) {
            return;
        }

        try {
            if (!noRefUpdate) {
                refWriter.commitTree(context, mapped, true);
            }
            RefUpdate2.applyRemoteState(context, Ref2.head, mapped);
            context.flush();

        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * Runs both for commitOnly and when writing a replayed commit fails; HEAD still moves to any
     * result ref the map reports.
     */
    private void finishFast() {
        restoreReflog();
        listener.replaySkipped(replayFields);
        replayFields.cleanup();
        updateHead();
    }

    /**
     * Tree comes from the index and metadata from the map's current commit; each parent is
     * replaced by its replayed version where one exists. Example: parents [A, B] with only B
     * mapped to B' give [A, B'].
     */
    private void rebaseWithIndex() {
        CommitId tree;
        try {
            tree = writeIndexTree();

        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }

        CommitId oldCommitId = replayFields.current();
        RevCommit headCommit = context.parseCommit(oldCommitId);

        // Parents are mapped to their replayed versions where such exist
        ObjectId[] parentIds = new ObjectId[headCommit.getParentCount()];
        RevCommit[] headParents = headCommit.getParents();
        for (int i = 0; i < headParents.length; i++) {
            CommitId parentId = replayFields.getMapping(CommitId.ofNonZero(headParents[i]));
            parentIds[i] = (parentId != null) ? parentId.getObjectId() : headParents[i];
        }

        recordMapping(oldCommitId, headCommit, parentIds, tree);
        if (!deferFlush) {
            replayFields.save();
        }
    }

    /**
     * Fails with a conflict message while any path is unmerged; the inserter is released even if
     * writeTree throws.
     */
    private CommitId writeIndexTree() throws IOException {
        Repository repository = context.getRepository();
        DirCache index = new DirCache(repository.getIndexFile(), repository.getFS());
        index.read();

        if (index.hasUnmergedPaths()) {
            throw new GitKitException2("Unable to proceed: you should resolve conflict first");
        }

        ObjectInserter inserter = repository.newObjectInserter();
        ObjectId treeId;
        try {
            treeId = index.writeTree(inserter);
        } finally {
            Resources.release(inserter);
        }
        return CommitId.ofNonZero(treeId);
    }

    @Override
    protected void init() {
        setNoRefUpdate(false);
        setDeferFlush(true);
        this.commitOnly = false;
        setListener(ReplayListener.NONE);
    }

    /**
     * Depth-first: every parent not yet done is pushed and the commit is not marked done on that
     * pass, so it is handled again once its parents are. Commits without parents go through
     * replayRoot and all others through replayWithParents.
     */
    private void replayCommits() {
        while (replayFields.hasPending()) {
            CommitId commit = replayFields.current();
            preventGc(commit);
            RevCommit rev = context.parseCommit(commit);
            RevCommit[] parents = rev.getParents();

            boolean hasUnmappedParent = false;
            for (RevCommit parent : parents) {
                CommitId parentId = CommitId.ofNonZero(parent);
                if (!replayFields.isDone(parentId)) {
                    replayFields.push(parentId);
                    hasUnmappedParent = true;
                }
            }
            if (hasUnmappedParent) {
                // Skip for now if parents are not processed yet
            } else {
                if (parents.length > 0) {
                    replayWithParents(rev, parents);
                } else {
                    replayRoot(rev);
                }

                // Marked done even when nothing was written, so children see this parent as
                // processed.
                replayFields.markDone(commit);
            }

            if (!deferFlush) {
                replayFields.save();
            }
        }
    }

    /**
     * If no parent has a mapping, the commit is left untouched and gets no mapping of its own.
     */
    private void replayWithParents(@NotNull RevCommit rev, @NotNull RevCommit[] parents) {
        parents = dedupeParents(rev, parents);
        ObjectId[] parentIds = new ObjectId[parents.length];
        boolean parentReplayed = false;
        for (int i = 0; i < parents.length; i++) {
            RevCommit parent = parents[i];
            CommitId parentId = CommitId.ofNonZero(parent);
            parentId = replayFields.getMapping(parentId);
            if (parentId != null) {
                parentIds[i] = parentId.getObjectId();
                parentReplayed = true;
            } else {
                parentIds[i] = parent;
            }
        }

        if (!parentReplayed) {
            // Skip commit if none of its parents is already replayed
            return;
        }

        writeReplayed(rev, parents, parentIds);
    }

    /**
     * Only commits with a root mapping are rewritten. The mapped source commit becomes the sole
     * new parent, while an empty-tree copy of rev is passed to the tree merge as the old parent.
     */
    private void replayRoot(@NotNull RevCommit rev) {
        CommitId oldCommitId = CommitId.ofNonZero(rev);
        CommitId srcCommitId = replayFields.getRootMapping(oldCommitId);
        if (srcCommitId == null) {
            return;
        }

        int parentCount = rev.getParentCount();
        Log.assertEquals(0, parentCount);

        RevCommit commit = createRootCommit(rev);
        RevCommit[] parents = {commit};
        ObjectId[] parentIds = {srcCommitId.getObjectId()};
        writeReplayed(rev, parents, parentIds);
    }

    /**
     * With noRefUpdate set, rev's own tree is reused; otherwise CommitRewriter builds it from rev,
     * its old parents and the new parent ids. Every failure runs finishFast before it is rethrown,
     * except a SyncException with deferFlush off, which keeps the saved interrupted state.
     */
    private void writeReplayed(@NotNull RevCommit rev, @NotNull RevCommit[] parents, @NotNull ObjectId[] parentIds) {
        if (!deferFlush) {
            replayFields.setInterrupted(true);
            replayFields.save();
        }

        CommitId treeId;
        try {
            if (noRefUpdate) {
                treeId = CommitId.of(rev.getTree());
            } else {
                treeId = buildMergedTree(rev, parents, parentIds);
            }
            Log.assertNotNull(treeId);

        } catch (SyncException e) {
            if (deferFlush) {
                finishFast();
            }
            throw e;

        } catch (IOException e) {
            finishFast();
            throw GitKitException2.wrap(e);

        } catch (GitKitException2 e) {
            finishFast();
            throw e;
        }

        CommitId oldCommitId = CommitId.of(rev);
        recordMapping(oldCommitId, rev, parentIds, treeId);
    }

    /**
     * Both the old and the new id are marked done so neither is replayed again; clearing the
     * interrupted flag records that the step is complete.
     */
    private void recordMapping(@NotNull CommitId oldCommitId, @NotNull RevCommit rev, @NotNull ObjectId[] parents, @NotNull CommitId treeId) {
        CommitId replayMappedCommitId = commitTree(rev, parents, treeId);
        replayFields.putMapping(oldCommitId, replayMappedCommitId);
        replayFields.markDone(oldCommitId);
        replayFields.markDone(replayMappedCommitId);

        replayFields.setInterrupted(false);
    }

    /**
     * The first parent is always kept, and a later parent is dropped when the map pairs it with
     * rev. Example: parents [A, B] plus a pair (rev, B) yield [A].
     */
    @NotNull
    private RevCommit[] dedupeParents(@NotNull RevCommit rev, @NotNull RevCommit[] parents) {
        if (parents.length <= 1) {
            return parents;
        }
        ArrayList<RevCommit> parentList = new ArrayList<>(1);
        parentList.add(parents[0]);
        for (int i = 1; i < parents.length; i++) {
            RevCommit parent = parents[i];
            if (!replayFields.hasPair(CommitId.ofNonZero(rev.getId()), CommitId.of(parent))) {
                parentList.add(parent);
            }
        }
        return parentList.toArray(new RevCommit[0]);
    }

    /**
     * Both lists keep the input order, so index i of parList and of idList describe the same
     * parent.
     */
    private CommitId buildMergedTree(@NotNull RevCommit rev, @NotNull ObjectId[] parents, @NotNull ObjectId[] parentIds) throws IOException {
        List<CommitId> parList = new ArrayList<>();
        for (ObjectId p : parents) {
            parList.add(CommitId.ofNonZero(p));
        }
        List<CommitId> idList = new ArrayList<>();
        for (ObjectId i : parentIds) {
            idList.add(CommitId.ofNonZero(i));
        }
        return CommitRewriter.createMergeCommit(context, rev, parList, idList, refWriter);
    }

    /**
     * The new commit is protected from gc at once, before any ref or mapping points to it.
     */
    private CommitId commitTree(@NotNull RevCommit rev, @NotNull ObjectId[] parents, @NotNull CommitId treeId) {
        CommitBuilder builder = CommitBuilders.newBuilder(rev);
        builder.setTreeId(treeId.getObjectId());
        builder.setParentIds(parents);

        CommitId replayMappedCommitId = context.insertCommit(builder);
        preventGc(replayMappedCommitId);
        return replayMappedCommitId;
    }

    public void preventGc(@NotNull CommitId commitId) {
        if (noRefUpdate)
            return;

        // Reference the commit from a HEAD reflog entry so that gc keeps it
        context.appendReflog(Ref2.head, new CommitDescriptor(CommitId.zero(), commitId, new PersonIdent("prevent", "from@gc"), "Artificial commit to prevent from gc"));
    }

    private void updateMappedCommits() {
        if (noRefUpdate) {
            return;
        }
        for (CommitId oldId : replayFields.getCommits()) {
            preventGc(oldId);
            CommitId newId = replayFields.getMapping(oldId);
            if (newId != null) {
                preventGc(newId);
            }
        }
    }

    /**
     * Inserted and parsed back so it can serve as a RevCommit parent in writeReplayed.
     */
    private RevCommit createRootCommit(@NotNull RevCommit rev) {
        CommitId emptyTree = CommitBuilders.emptyTree(context);

        CommitBuilder builder = CommitBuilders.newBuilder(rev);
        builder.setTreeId(emptyTree.getObjectId());
        builder.setParentIds(new ObjectId[0]);

        CommitId id = context.insertCommit(builder);
        return context.parseCommit(id);
    }
}
