package org.tmatesoft.translator.scheduler;

import org.tmatesoft.translator.applypatch.PathListener;

/**
 * Callback interface for receiving events fired during shared daemon startup.
 * @see PathListener
 */
public interface DaemonStartListener extends PathListener {

    /**
     * Fired when a shared daemon process is about to be started.
     */
    void onStarting();
    /**
     * Fired right after a shared daemon process has been started.
     * @param pid shared daemon process ID
     */
    void onStarted(long pid);

    /**
     * Fired when a shared daemon process startup was interrupted.
     */
    void onInterrupted();
    /**
     * Fired when a shared daemon process is failed on startup.
     */
    void onFailed();

}
