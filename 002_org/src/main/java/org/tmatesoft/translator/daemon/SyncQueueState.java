/*
 * Counts Git pre-receive and post-receive hook calls and holds the set of queued Subversion
 * transaction names for SyncQueueThread, which touches it under its own monitor. The first
 * pre-receive creates a one-permit semaphore and takes its permit as a Git lock. The lock is
 * released, and the counters reset, only once the state is idle. The worker snapshots the state
 * before a sync and subtracts that snapshot afterwards, so work arriving during a sync stays
 * pending. A pre-receive with no post-receive past the timeout is counted as post-received.
 */
package org.tmatesoft.translator.daemon;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.tmatesoft.translator.log.Log;

class SyncQueueState {

    //
    // The state
    //

    private int preReceiveCount;
    private int postReceiveCount;

    /**
     * SyncQueueThread reads this set directly to size revision-file preparation. Being a set,
     * adding the same transaction name twice keeps one entry.
     */
    Set transactions = new HashSet();
    /**
     * Time of the last counter change, read by isStale and toString. snapshot does not copy it.
     */
    private long lastUpdate;

    private Semaphore gitLock;

    /**
     * Same counters as this state, but only the given transactions; used to narrow a snapshot to
     * the transactions already installed.
     */
    public SyncQueueState copyWith(Collection transactions) {
        SyncQueueState copy = snapshot();
        copy.transactions = new HashSet(transactions);

        return copy;
    }

    public void syncPostReceive() {
        // Counts every pending pre-receive as post-received; for example pre 2, post 0 becomes
        // post 2.
        postReceiveCount = preReceiveCount;
        touch();

        Log.getInstance().debug("Bumped post-receive count, state: %s", this);
    }

    public Collection getTransactions() {
        return Collections.unmodifiableCollection(transactions);
    }

    public void incrementPreReceive() {
        if (gitLock == null) {
            gitLock = new Semaphore(1);
            // Taken at once, so the semaphore has zero permits while it exists and tryAcquire in
            // isLockedByOthers fails.
            gitLock.acquireUninterruptibly();

            Log.getInstance().debug("Acquired git lock on pre-receive, lock: %s", gitLock);
        }

        preReceiveCount++;
        touch();

        Log.getInstance().debug("Incremented pre-receive count, state: %s", this);
    }

    public void decrementPreReceive() {
        preReceiveCount--;
        if (preReceiveCount < 0) {
            preReceiveCount = 0;
        }
        touch();
        Log.getInstance().debug("Decremented pre-receive count, state: %s", this);

        releaseGitLock();
    }

    public void incrementPostReceive() {
        // Post-receive never exceeds pre-receive. With pre 1 and post 1, a second post-receive is
        // ignored.
        if (postReceiveCount < preReceiveCount) {
            postReceiveCount++;
            touch();

            Log.getInstance().debug("Incremented post-receive count, state: %s", this);
        } else {
            Log.getInstance().debug("Ignored request to increment post-receive count, state: %s", this);
        }
    }

    private void touch() {
        long now = System.currentTimeMillis();

        lastUpdate = now;
    }

    public void addTransaction(String transaction) {
        transactions.add(transaction);
        Log.getInstance().debug("Added transaction %s, state: %s", transaction, this);
    }

    public boolean hasTransactions() {
        return !transactions.isEmpty();
    }

    public boolean hasPending() {
        return !transactions.isEmpty() || postReceiveCount > 0;
    }

    public boolean isIdle() {
        return transactions.isEmpty() && preReceiveCount == 0 && postReceiveCount == 0;
    }

    public boolean isLockedByOthers() {
        return gitLock != null && !gitLock.tryAcquire();
    }

    public boolean releaseGitLock() {
        // Released only when idle; the next pre-receive then creates a new lock.
        if (gitLock != null && isIdle()) {
            gitLock.release();

            //
            // Reset counters to the default state
            //

            preReceiveCount = 0;
            postReceiveCount = 0;

            gitLock = null;

            Log.getInstance().debug("Released git lock, state: %s", this);
            return true;
        }

        return false;
    }

    final boolean isStale() {
        long now = System.currentTimeMillis();
        long delta = now - lastUpdate;

        // True when Git pushes began, none finished, no Subversion work is queued, and more than
        // the post-receive timeout has passed.
        return transactions.isEmpty()  &&
                preReceiveCount > 0    &&
                postReceiveCount == 0  &&
                delta > SyncQueueThread.POST_RECEIVE_TIMEOUT_MS;
    }

    public void subtract(SyncQueueState other) {
        // Both counters drop by the snapshot's post-receive count. For example, with state pre 3,
        // post 2 and a snapshot of pre 2, post 2, the result is pre 1, post 0, leaving the push
        // that arrived during the sync pending.
        preReceiveCount -= other.postReceiveCount;
        if (preReceiveCount < 0) {
            preReceiveCount = 0;
        }

        postReceiveCount -= other.postReceiveCount;
        if (postReceiveCount < 0) {
            postReceiveCount = 0;
        }

        // Drops only the transactions the snapshot carried; names added meanwhile remain.
        transactions.removeAll(other.transactions);
    }

    public SyncQueueState snapshot() {
        SyncQueueState copy = new SyncQueueState();
        copy.postReceiveCount = postReceiveCount;
        copy.preReceiveCount = preReceiveCount;
        // The copy gets its own set, so later changes to either state's transactions do not affect
        // the other. The Git lock is not copied.
        copy.transactions.addAll(transactions);
        return copy;
    }

    @Override
    public String toString() {
        long now = System.currentTimeMillis();
        long lastUpdateDelta = now - lastUpdate;

        return String.format("Sync queue state: preReceivesCount: %s; postReceivesCount: %s;" +
                 "timeSinceLastPreReceive: %s; transactions: %s",
        preReceiveCount, postReceiveCount, lastUpdateDelta, transactions);
    }
}
