/*
 * Keeps the in-memory state of a commit replay: which old commit maps to which new one, a reverse
 * map keyed by new id, the processed old commits, a stack of old commits still pending, per-commit
 * dependency sets, an interrupted flag and a context ref. markProcessed ties the processed set to
 * the stack by dropping the id from pending. flush does nothing, so none of this outlives the
 * object.
 */
package com.miratra.svngitkit.core.fetch;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.jetbrains.annotations.Nullable;

import com.miratra.svngitkit.core.internal.GitRef;

public class DefaultMergeState implements CommitMap {

    protected final Map<CommitId, CommitId> forwardMap = new HashMap<>();
    protected final Map<CommitId, CommitId> backwardMap = new HashMap<>();
    protected final Set<CommitId> processed = new HashSet<>();

    /**
     * The top of the stack is what peekPending returns; peek on an empty Stack throws
     * EmptyStackException, so check hasPending first.
     */
    protected final Stack<CommitId> pending = new Stack<>();
    protected final Map<CommitId, Collection<CommitId>> dependencies = new HashMap<>();
    protected boolean interrupted = false;
    protected GitRef context;

    public DefaultMergeState() {
    }

    /**
     * Seeds the forward map with lastProcessed pointing at fakeNewCommitId, then pushes the branch
     * commits in order, so for [A, B, C] C ends on top. The isProcessed check runs through any
     * subclass override, before that subclass's own fields are initialized.
     */
    public DefaultMergeState(CommitId lastProcessed, CommitId fakeNewCommitId, Collection<CommitId> oldBranchCommits) {
        this();

        forwardMap.put(lastProcessed, fakeNewCommitId);
        for (final CommitId oldCommitId : oldBranchCommits) {
            if (!isProcessed(oldCommitId)) {
                pending.push(oldCommitId);
            }
        }
    }

    @Nullable
    @Override
    public CommitId getForward(CommitId oldId) {
        return forwardMap.get(oldId);
    }

    @Nullable
    @Override
    public CommitId getBackward(CommitId newId) {
        return backwardMap.get(newId);
    }

    @Override
    public boolean hasDependency(CommitId oldId, CommitId dependencyOldId) {
        // Dependencies are directional: addDependency(A, B) makes hasDependency(A, B) true but not
        // hasDependency(B, A).
        final Collection<CommitId> deps = dependencies.get(oldId);
        if (deps == null) {
            return false;
        }
        return deps.contains(dependencyOldId);
    }

    @Override
    public void putForward(CommitId oldId, CommitId newId) {
        forwardMap.put(oldId, newId);
    }

    @Override
    public void putBackward(CommitId newId, CommitId oldId) {
        backwardMap.put(newId, oldId);
    }

    @Override
    public void addDependency(CommitId oldId, CommitId dependencyOldId) {
        Collection<CommitId> collection = dependencies.get(oldId);
        if (collection == null) {
            collection = new HashSet<>();
            dependencies.put(oldId, collection);
        }
        collection.add(dependencyOldId);
    }

    @Override
    public void markProcessed(CommitId oldId) {
        processed.add(oldId);
        // Every occurrence is removed, so an id pushed twice leaves no copy behind.
        for (final Iterator<CommitId> it = pending.iterator(); it.hasNext(); ) {
            if (it.next().equals(oldId)) {
                it.remove();
            }
        }
    }

    @Override
    public void popPending() {
        // A pop on an empty stack is ignored instead of throwing.
        if (pending.size() > 0) {
            pending.pop();
        }
    }

    @Override
    public CommitId peekPending() {
        return pending.peek();
    }

    @Override
    public void pushPending(CommitId oldId) {
        pending.push(oldId);
    }

    @Override
    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    @Override
    public boolean hasPending() {
        return pending.size() > 0;
    }

    @Override
    public boolean isInterrupted() {
        return interrupted;
    }

    @Override
    public GitRef getContext() {
        return context;
    }

    @Override
    public void setContext(GitRef context) {
        this.context = context;
    }

    @Override
    public boolean isProcessed(CommitId oldId) {
        return processed.contains(oldId);
    }

    @Override
    public void flush() {
    }

    @Override
    public void clearPending() {
        pending.clear();
    }

    @Override
    public Collection<CommitId> getPending() {
        // Both this stack and the key set from getCommits are live views, so changing them changes
        // the state.
        return pending;
    }

    @Override
    public Collection<CommitId> getCommits() {
        return forwardMap.keySet();
    }
}
