package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.LockHandle;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Shutdown hook of the {@link Daemon}: acquires the lock on the pid file and
 * removes the pid file if it holds the expected daemon info.
 */
final class ShutdownHook extends Thread {

    final Daemon daemon;

    private DaemonInfo daemonInfo;

    public ShutdownHook(Daemon daemon, DaemonInfo daemonInfo) {
        this.daemon = daemon;
        this.daemonInfo = daemonInfo;
    }

    /**
     * The same hook for the 006 CommandDaemon (the daemon server SubGitDaemon runs).
     */
    private CommandDaemon commandDaemon;

    public ShutdownHook(CommandDaemon daemon, DaemonInfo daemonInfo) {
        this.daemon = null;
        this.commandDaemon = daemon;
        this.daemonInfo = daemonInfo;
    }

    /**
     * @return Associated daemon's info object.
     */
    private DaemonInfo getDaemonInfo() {
        return daemonInfo;
    }

    public void run() {
        if (getDaemonInfo() == null) {
            return;
        }
        if (commandDaemon != null) {
            ExclusiveLock lock = null;
            try {
                // Locked so that a starting daemon cannot rewrite the file between the check and
                // the delete; if locking fails the file stays.
                lock = commandDaemon.getPidFile().lock();
                commandDaemon.releasePidFile();
            } catch (TranslatorException e) {
                return;
            } finally {
                if (lock != null) {
                    lock.release();
                }
            }
            return;
        }

        LockHandle handle = null;
        try {
            // Blocks for the lock, unlike tryLock in requestShutdown, so deletion at JVM exit does
            // not race with a daemon writing the file. A failure to lock leaves the file in place.
            handle = daemon.getPidFile().lock();
            daemon.deletePidFileIfOwned();
        } catch (TranslatorException e) {
            return;
        } finally {
            if (handle != null) {
                handle.release();
            }
        }
    }
}
