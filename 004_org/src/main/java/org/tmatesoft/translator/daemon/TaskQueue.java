/*
 * Holds the daemon's pending SyncFutures in arrival order and runs them one at a time on the
 * thread that calls pollAndRun. Other threads enqueue tasks, wait on a task and ask whether work
 * of a given kind is pending. running marks the task currently being run, so isIdle and
 * hasBlockingTask can see it.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

class TaskQueue {

    @NotNull
    private final BlockingQueue<SyncFuture> tasks = new LinkedBlockingQueue<SyncFuture>();

    /**
     * The task that runs now, or null.
     */
    @NotNull
    private final AtomicReference<SyncFuture> running = new AtomicReference<SyncFuture>();

    public boolean isIdle() {
        return tasks.size() == 0 && running.get() == null;
    }

    public void enqueue(@NotNull SyncFuture task) throws TranslatorException {
        try {
            // The queue has no set capacity, so put does not wait for space; an interrupt is
            // wrapped as a TranslatorException.
            tasks.put(task);
        } catch (InterruptedException e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @Nullable
    public SyncFuture pollAndRun(long timeout) throws TranslatorException {
        try {
            // A negative timeout means a 15-second wait.
            if (timeout < 0) {
                timeout = 15000L;
            }
            final SyncFuture task = tasks.poll(timeout, TimeUnit.MILLISECONDS);
            // running is set before the task runs and cleared afterwards. FutureTask.run records a
            // task's failure instead of throwing it, so the clear is reached.
            running.set(task);
            if (task != null) {
                task.run();
            }
            running.set(null);
            return task;
        } catch (InterruptedException e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    public boolean awaitTask(@NotNull SyncFuture task, long timeout) throws InterruptedException {
        // Defers to the task's own timed wait; the queue takes no part in it.
        return task.awaitResult(timeout);
    }

    /**
     * The running task counts as well as the queued ones: a push's own Subversion commit asks for
     * a sync while that push runs. Iterating a LinkedBlockingQueue is weakly consistent, so a task
     * added during the scan may be missed.
     */
    public boolean hasBlockingTask() {
        SyncFuture runningTask = running.get();
        if (runningTask != null && runningTask.isBlockingTask()) {
            return true;
        }
        synchronized (tasks) {
            for (SyncFuture task : tasks) {
                if (task.isBlockingTask()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasFetchTask() {
        // Unlike hasBlockingTask, this does not check the running task.
        synchronized (tasks) {
            for (SyncFuture task : tasks) {
                if (task.isFetchTask()) {
                    return true;
                }
            }
        }
        return false;
    }
}
