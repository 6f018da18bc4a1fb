package org.tmatesoft.translator.repository;

import java.io.File;

import org.tmatesoft.translator.daemon.Daemon;
import org.tmatesoft.translator.daemon.SyncQueue;

/** Provides a base directory and the sync queue for a daemon. */
public interface SyncQueueFactory {

    File getBaseDir();
    /**
     * Supplies the queue used by the given daemon.
     */
    SyncQueue createSyncQueue(Daemon daemon);
}
