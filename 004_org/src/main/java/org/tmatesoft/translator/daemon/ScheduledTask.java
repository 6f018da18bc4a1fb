/*
 * Pairs a background task with the epoch millisecond at which it is due, so the scheduler's
 * priority queue orders pending work by due time.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.FutureTask;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.scheduler.BackgroundTask;

class ScheduledTask<T> extends FutureTask<T> implements Comparable {

    private final long runAt;

    ScheduledTask(@NotNull BackgroundTask<T> task, long timestamp) {
        super(task);
        runAt = timestamp;
    }

    long getRunAt() {
        return runAt;
    }

    /**
     * Uses branches rather than subtraction, so a large gap cannot overflow the int result; 5000
     * against 3000 gives +1.
     */
    public int compareRunAt(@NotNull ScheduledTask<?> task) {
        long taskRunAt = task.getRunAt();
        if (getRunAt() > taskRunAt) {
            return +1;
        }
        if (getRunAt() < taskRunAt) {
            return -1;
        }
        return 0;
    }

    @Override
    public int compareTo(@NotNull Object secondTask) {
        // An argument that is not a ScheduledTask fails with ClassCastException.
        return compareRunAt((ScheduledTask<?>) secondTask);
    }
}
