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

    void setRecording(boolean recording);

    void clearPending();

    boolean hasPending();

    boolean isRecording();

    GitRef getContext();

    void setContext(GitRef context);

    Collection<CommitId> getPending();
}
