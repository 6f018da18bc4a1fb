package com.miratra.svngitkit.core.fetch;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

import com.miratra.svngitkit.core.internal.GitRef;

/**
 * Maps old commit ids to new ones and back, records dependencies between old ids, tracks which old
 * ids are processed, and holds a stack of pending old ids.
 */
public interface CommitMap {

    @Nullable
    CommitId getForward(CommitId oldId);

    @Nullable
    CommitId getBackward(CommitId newId);

    boolean hasDependency(CommitId oldId, CommitId dependencyOldId);

    void putForward(CommitId oldId, CommitId newId);

    void putBackward(CommitId newId, CommitId oldId);

    void addDependency(CommitId oldId, CommitId dependencyOldId);

    boolean isProcessed(CommitId oldId);

    void markProcessed(CommitId oldId);

    void popPending();

    CommitId peekPending();

    void pushPending(CommitId oldId);

    void flush();

    void setInterrupted(boolean interrupted);

    void clearPending();

    boolean hasPending();

    boolean isInterrupted();

    GitRef getContext();

    void setContext(GitRef context);

    Collection<CommitId> getPending();

    /**
     * The old ids that have a forward mapping.
     */
    Collection<CommitId> getCommits();

    // The map under the names the replay (CommitReplay, RebaseExecutor) uses: the mapping of an old
    // commit to its replayed copy (forward) and of a root to the commit it is replayed onto
    // (backward), pairs (dependencies) and the pending stack.

    @Nullable
    default CommitId getMapping(CommitId oldId) {
        return getForward(oldId);
    }

    default void putMapping(CommitId oldId, CommitId newId) {
        putForward(oldId, newId);
    }

    @Nullable
    default CommitId getRootMapping(CommitId oldId) {
        return getBackward(oldId);
    }

    default void putRootMapping(CommitId oldId, CommitId newBase) {
        putBackward(oldId, newBase);
    }

    default boolean hasPair(CommitId oldId, CommitId otherOldId) {
        return hasDependency(oldId, otherOldId);
    }

    default void addPair(CommitId oldId, CommitId otherOldId) {
        addDependency(oldId, otherOldId);
    }

    default boolean isDone(CommitId oldId) {
        return isProcessed(oldId);
    }

    default void markDone(CommitId oldId) {
        markProcessed(oldId);
    }

    default CommitId current() {
        return peekPending();
    }

    default void push(CommitId oldId) {
        pushPending(oldId);
    }

    default void setHead(GitRef head) {
        setContext(head);
    }

    default void save() {
        flush();
    }

    default void cleanup() {
        clearPending();
    }

    /**
     * The head (setHead) moved to its replayed copy; null when the head names no commit or its
     * commit was not replayed.
     */
    @Nullable
    default GitRef getResultRef() {
        final GitRef head = getContext();
        if (head == null || !head.hasCommit()) {
            return null;
        }
        final CommitId mapped = getForward(head.getCommit());
        return mapped == null ? null : new GitRef(mapped);
    }
}
