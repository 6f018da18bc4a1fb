/*
 * Drives a staged traversal of one repository's commit graph with a single Strength walk that is
 * retyped from stage to stage: merge base, then pushable commits, then skipped commits, then
 * boundary commits. Each call to next returns one CommitGraphNodeBuilder from the current stage,
 * or moves on to the next stage when the current one runs dry. At most one of the four walk fields
 * is non-null at a time, and it marks the current stage. collectNonFastForward needs the merge
 * base walk, so it has to be called before the first next.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.CommitHandler;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.merge.Annotator;

public class CommitWalker {

    /**
     * These are the inputs kept for the whole traversal. They are final and package-private, so
     * classes in this package that hold the walker can read them but cannot reassign them.
     */
    final RepositoryKey context;
    final PushedRefResolver refResolver;
    final CommitHandler commitHandler;
    final List<Annotator> annotators;
    final RefIndex oldSnapshot;
    final RefIndex snapshot;
    final RefChanges diff;
    final boolean fastForwardOnly;

    private Strength mergeBaseWalk;
    private Strength pushableWalk;
    private Strength skippedWalk;
    private Strength boundaryWalk;

    /**
     * source is used only to open the first walk and is not stored.
     */
    public CommitWalker(
            @NotNull RepositoryKey context,
            @NotNull GitSvnRepository source,
            @NotNull PushedRefResolver refResolver,
            @Nullable CommitHandler commitHandler,
            @NotNull List<Annotator> annotators,
            @NotNull RefIndex oldSnapshot,
            @NotNull RefIndex snapshot,
            @NotNull RefChanges diff,
            boolean fastForwardOnly) throws IOException {
        this.context = context;
        this.refResolver = refResolver;
        // A null handler is replaced by CommitHandler.NONE, so commitHandler is never null.
        this.commitHandler = commitHandler == null ? CommitHandler.NONE : commitHandler;
        this.annotators = annotators;
        this.oldSnapshot = oldSnapshot;
        this.snapshot = snapshot;
        this.diff = diff;
        this.fastForwardOnly = fastForwardOnly;
        // Only the merge base walk exists at first. The others are created from it on demand by
        // next.
        this.mergeBaseWalk = new Strength(this, source.getRepository()).setType(WalkType.MERGE_BASE_WALK);
        pushableWalk = null;
        skippedWalk = null;
        boundaryWalk = null;
    }

    // Walks run one after another: merge base, pushable, skipped and finally boundary commits.
    public CommitGraphNodeBuilder next() throws IOException {
        // The first call retypes the merge base walk for the pushable stage and clears it. From
        // then on collectNonFastForward throws.
        if (mergeBaseWalk != null) {
            pushableWalk = mergeBaseWalk.setType(WalkType.PUSHABLE_COMMITS_WALK);
            mergeBaseWalk = null;
        }
        if (pushableWalk != null) {
            CommitGraphNodeBuilder next = pushableWalk.nextCommit();
            if (next != null) return next;
            // ensureMappedCommits runs once, when the pushable stage is exhausted and before the
            // walk is retyped for skipped commits.
            pushableWalk.ensureMappedCommits();
            skippedWalk = pushableWalk.setType(WalkType.SKIPPED_COMMITS_WALK);
            pushableWalk = null;
        }
        if (skippedWalk != null) {
            CommitGraphNodeBuilder next = skippedWalk.nextCommit();
            if (next != null) return next;
            // When the skipped stage yields nothing but still has pending commits, the walk is
            // retyped and asked again. If that also yields nothing, a final try uses the load-all
            // variant.
            if (skippedWalk.hasPending()) {
                skippedWalk = skippedWalk.setType(WalkType.SKIPPED_COMMITS_WALK);
                next = skippedWalk.nextCommit();
                if (next == null) {
                    skippedWalk = skippedWalk.setType(WalkType.SKIPPED_COMMITS_WALK_LOAD_ALL);
                    next = skippedWalk.nextCommit();
                }
            }
            if (next != null) return next;
            // A null from the skipped stage, after any retries, moves the traversal to the
            // boundary stage.
            boundaryWalk = skippedWalk.setType(WalkType.BOUNDARY_COMMITS_WALK);
            skippedWalk = null;
        }
        if (boundaryWalk != null) {
            CommitGraphNodeBuilder next = boundaryWalk.nextCommit();
            if (next != null) return next;
            // If boundary nodes remain after the stage yields nothing, the walk gets one retry,
            // and that retry is expected to produce a commit. Log.assertNotNull is given the keys
            // of the remaining boundary nodes for its message.
            if (boundaryWalk.hasBoundary()) {
                boundaryWalk = boundaryWalk.setType(WalkType.BOUNDARY_COMMITS_WALK);
                next = boundaryWalk.nextCommit();
                Log.assertNotNull(next, "Failed to traverse boundary commits: " + boundaryWalk.boundaryNodes.keySet());
            }
            // Null here means traversal is done. boundaryWalk stays assigned, so later calls ask
            // it again and keep getting null.
            return next;
        }
        return null;
    }

    /**
     * Disposes whichever walk is currently assigned, so it can be called at any stage, including
     * before next.
     */
    public void close() {
        if (mergeBaseWalk != null) mergeBaseWalk.dispose();
        if (pushableWalk != null) pushableWalk.dispose();
        if (skippedWalk != null) skippedWalk.dispose();
        if (boundaryWalk != null && boundaryWalk != pushableWalk) {
            boundaryWalk.dispose();
        }
    }

    /**
     * This must run before the first next, while the merge base walk exists; otherwise it throws
     * GitKitException2. Deleted refs always count, added refs never count, and a moved ref counts
     * when its old commit is not an ancestor of its new one. For example, a ref moved from A to B
     * where B descends from A is left out, but a ref moved from A to a sibling C is included. The
     * result keeps the order of the diff's modifications.
     */
    public Set<Ref2> collectNonFastForward() throws IOException {
        if (mergeBaseWalk == null) {
            throw new GitKitException2("Internal error: non-fast-forward update check can not be performed after commit graph traversal");
        }
        mergeBaseWalk.reset();
        Set<Ref2> result = new LinkedHashSet<Ref2>();
        for (Map.Entry<Ref2, RefChange> entry: diff.getModifications().entrySet()) {
            Ref2 ref = entry.getKey();
            RefChange change = entry.getValue();
            if (change.isDeleted()) {
                result.add(ref);
            } else
            if (change.isMoved() && !isFastForward(mergeBaseWalk, change)) {
                result.add(ref);
            }
        }
        return result;
    }

    /**
     * This is only called for moved changes, where both ids are set. JGit's isMergedInto is true
     * when the old commit is reachable from the new one, that is, when the move only adds commits.
     */
    private boolean isFastForward(RevWalk walk, RefChange change) throws IOException {
        CommitId old = Log.notNull(change.getBefore());
        CommitId now = Log.notNull(change.getAfter());
        return walk.isMergedInto(walk.parseCommit(old.getObjectId()), walk.parseCommit(now.getObjectId()));
    }
}
