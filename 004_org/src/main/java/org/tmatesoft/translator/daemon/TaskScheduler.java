/*
 * Runs background tasks on one daemon thread in order of due time. scheduleAt wraps each task so
 * that every run queues the next one while the task's delay is positive, then adds it to a
 * priority queue whose monitor also wakes the thread. run takes every due task, runs them in turn,
 * and then sleeps until the next due time or until new work arrives. start queues the repository
 * poll task before the thread begins.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.scheduler.BackgroundTask;
import org.tmatesoft.translator.scheduler.RepositoryPollTask;

public class TaskScheduler extends Thread {

    private final File directory;

    private final Queue<ScheduledTask<?>> queue = new PriorityQueue<ScheduledTask<?>>();

    private final AtomicBoolean running;

    private final CommandDaemon owner;

    public TaskScheduler(CommandDaemon daemon, File rootDirectory) {
        super();
        setDaemon(true);
        this.running = new AtomicBoolean(true);

        this.owner = daemon;
        this.directory = rootDirectory;
    }

    public CommandDaemon getOwner() {
        return owner;
    }

    public boolean isRunning() {
        synchronized (running) {
            return running.get();
        }
    }

    /**
     * True while the scheduler waits for its next due task, false while it runs tasks (the flag
     * isRunning reports is set just before the queue wait).
     */
    public boolean isIdle() {
        return isRunning();
    }

    protected void setRunning(boolean state) {
        running.set(state);
    }

    @Override
    public synchronized void start() {
        RepositoryPollTask task = new RepositoryPollTask(null);
        task.setUseFetchInterval(true);
        task.setDirectory(directory);
        // The poll task is queued only when its delay is positive; after that it recurs through
        // the wrapper in scheduleAt.
        if (task.getDelay() > 0) {
            scheduleAt(task, System.currentTimeMillis());
        }
        super.start();
    }

    @Override
    public void run() {
        Log2.getLogger().info("scheduler queue started");
        while (true) {
            // The flag stays false until one of the waits below, so isIdle reports false while due
            // tasks are collected and run.
            setRunning(false);
            List<ScheduledTask<?>> tasks = new ArrayList<ScheduledTask<?>>();
            synchronized (queue) {
                ScheduledTask<?> task;
                // Takes tasks in due order while the head is due; with tasks due at 100 and 200
                // and the clock at 150, only the first is taken. The tasks run after the lock is
                // released.
                while ((task = queue.peek()) != null && task.getRunAt() <= System.currentTimeMillis()) {
                    tasks.add(queue.poll());
                }
            }
            Log2.getLogger().info("about to run %s tasks", tasks.size());
            for (ScheduledTask task : tasks) {
                task.run();
                try {
                    // get only brings out the failure that run captured, so it can be logged; one
                    // failing task does not stop the others.
                    task.get();
                } catch (Exception e) {
                    Log2.getLogger().error(e);
                }
            }
            Log2.getLogger().info("tasks run complete");
            synchronized (queue) {
                ScheduledTask<?> task = queue.peek();
                // 0 stands for an empty queue, where the thread waits without limit until
                // scheduleAt notifies it. If the head is already due, the loop starts again at
                // once. An interrupt only ends the wait early.
                long runAt = task != null ? task.getRunAt() : 0;
                long now = System.currentTimeMillis();
                try {
                    if (runAt == 0) {
                        setRunning(true);
                        Log2.getLogger().info("about to be idle until the next task");
                        queue.wait();
                    } else if (runAt > now) {
                        setRunning(true);
                        Log2.getLogger().info("about to be idle for %s", (runAt - now) + "ms.");
                        queue.wait(runAt - now);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public <T> Future<T> schedule(final BackgroundTask<T> task) {
        return scheduleAt(task, System.currentTimeMillis());
    }

    final <T> Future<T> scheduleAt(final BackgroundTask<T> task, long runAt) {
        Log2.getLogger().info("scheduling task to run now");
        task.setDirectory(directory);
        task.setDaemon(this);

        // reschedules the job after each run while its interval is positive
        BackgroundTask<T> taskFacade = new BackgroundTask<T>() {

            @Override
            public T call() throws Exception {
                // The next run is measured from this start time, not from the end: a call started
                // at 10000 with a delay of 60000 is next due at 70000, however long it took.
                long scheduled = System.currentTimeMillis();
                try {
                    return task.call();
                } finally {
                    // The delay is read after the call, even a failed one, so the task can change
                    // its own recurrence; a delay of 0 or less ends it.
                    final long delay = task.getDelay();
                    if (delay > 0) {
                        scheduleAt(task, scheduled + delay);
                    }
                }
            }

            @Override
            public void setDirectory(File part) {
                task.setDirectory(part);
            }

            @Override
            public void setDaemon(TaskScheduler taskScheduler) {
                task.setDaemon(taskScheduler);
            }
        };
        // The returned future completes with the first run only; each later run gets a new
        // ScheduledTask.
        ScheduledTask<T> result = new ScheduledTask<T>(taskFacade, runAt);
        synchronized (queue) {
            queue.add(result);
            // notifyAll wakes the scheduler thread so it works out its wait again for the new
            // head.
            queue.notifyAll();
        }
        return result;
    }
}
