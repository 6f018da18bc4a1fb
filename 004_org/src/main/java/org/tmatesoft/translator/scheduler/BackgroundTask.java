/*
 * Base for tasks run as Callables. The directory and the TaskScheduler must be set through the
 * setters before call(), because subclasses read them back through the protected getters while
 * running.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;
import java.util.concurrent.Callable;

import org.tmatesoft.translator.daemon.TaskScheduler;

public abstract class BackgroundTask<T> implements Callable<T> {

    private File directory;
    private TaskScheduler daemon;

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    protected File getDirectory() {
        return directory;
    }

    public void setDaemon(TaskScheduler daemon) {
        this.daemon = daemon;
    }

    protected TaskScheduler getDaemon() {
        return daemon;
    }

    /**
     * Zero unless overridden. RepositoryPollTask returns the configured fetch interval in
     * milliseconds instead.
     */
    public long getDelay() {
        return 0L;
    }
}
