package org.tmatesoft.translator.daemon;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * FIFO of tasks consumed by the single daemon thread. Producers may be other threads.
 */
class TaskQueue {

    @NotNull
    private final BlockingQueue<SyncFuture> tasks = new LinkedBlockingQueue<SyncFuture>();

    @NotNull
    private final AtomicBoolean running = new AtomicBoolean(false);

    @Nullable
    private volatile SyncFuture current;

    public boolean isIdle() {
        return tasks.size() == 0 && !running.get();
    }

    /**
     * Cannot block in practice because the queue is unbounded. An interrupt is still wrapped.
     */
    public void enqueue(@NotNull SyncFuture task) throws TranslatorException {
        try {
            tasks.put(task);
        } catch (InterruptedException e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @Nullable
    public SyncFuture pollAndRun(long timeout) throws TranslatorException {
        try {
            if (timeout < 0) {
                timeout = 15000L;
            }
            final SyncFuture task = tasks.poll(timeout, TimeUnit.MILLISECONDS);
            running.set(task != null);
            current = task;
            if (task != null) {
                task.run();
            }
            current = null;
            running.set(false);
            return task;
        } catch (InterruptedException e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    public boolean awaitTask(@NotNull SyncFuture task, long timeout) throws InterruptedException {
        return task.awaitResult(timeout);
    }

    /**
     * The running task counts as well as the queued ones: a push's own Subversion commit asks for
     * a sync while that push runs. Iterating a LinkedBlockingQueue is weakly consistent, so a task
     * added during the scan may be missed.
     */
    public boolean hasBlockingTask() {
        SyncFuture runningTask = current;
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
