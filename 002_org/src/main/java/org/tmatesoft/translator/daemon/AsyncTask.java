/*
 * Wraps a task passed to Daemon.submitAsync so that anything it throws is logged instead of
 * escaping the pool thread.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.log.Log;

/**
 * Performs {@link Runnable} asynchronous task within the {@link Daemon}.
 */
class AsyncTask implements Runnable {

    final Daemon daemon;
    final Runnable task;

    AsyncTask(Daemon daemon, Runnable task) {
        this.daemon = daemon;
        this.task = task;
    }

    public void run() {
        try {
            task.run();
        } catch (Throwable t) {
            Log.getInstance().error(t);
        } finally {
            // Balances the increment made in submitAsync, even when the task fails, so that the
            // non-forced shutdown request below sees an accurate count.
            int commandsRunning = daemon.runningCommands.decrementAndGet();
            Log.getInstance().log("Async command completed, commands remains: %s.", commandsRunning);
            daemon.requestShutdown(false);
        }
    }
}
