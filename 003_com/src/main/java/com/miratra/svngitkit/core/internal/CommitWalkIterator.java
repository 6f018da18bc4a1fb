/*
 * Steps through commit history from a shared WalkState and returns the commits its filter accepts.
 * Commits are popped from walkState.pending and their unseen parents are pushed back. A private
 * set records every commit already queued.
 */
package com.miratra.svngitkit.core.internal;

import java.util.Iterator;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.revwalk.RevCommit;

class CommitWalkIterator implements Iterator {
    private final Set collected;
    final WalkState walkState;

    CommitWalkIterator(final WalkState aWalkState) {
        walkState = aWalkState;
        // Seeding the set with the start commits keeps them from being queued again when they are
        // reached as parents.
        collected = new HashSet(walkState.pending);
    }

    @Override
    public boolean hasNext() {
        // Pending work does not guarantee a result: next returns null when no pending commit
        // passes the filter.
        return walkState.pending.size() > 0;
    }

    @SneakyThrows
    @SuppressWarnings("ReturnOfNull")
    public RevCommit nextCommit() {
        while (true) {
            if (walkState.pending.size() == 0) {
                return null;
            }
            try {
                final RevCommit revCommit = (RevCommit) walkState.pending.pop();
                collected.add(revCommit);
                walkState.walk.parseBody(revCommit);
                // An accepted commit is returned before its parents are queued, so the history
                // below it is not walked.
                if (walkState.filter.include(walkState.walk, revCommit)) {
                    return revCommit;
                }
                for (final RevCommit parent : revCommit.getParents()) {
                    if (collected.add(parent)) {
                        walkState.pending.push(parent);
                    }
                }
                if (walkState.reverseOrder) {
                    return revCommit;
                }
            } catch (IOException e) {
                throw GitKitException2.wrap(e);
            }
        }
    }

    @Override
    public Object next() {
        return nextCommit();
    }
}
