/*
 * Takes an exclusive repository lock, coordinated with the daemon pid file that the daemon options
 * name. On each pass, acquire checks for cancellation, reads the pid file, asks the platform to
 * end a recorded daemon and then either waits while the file remains (when waitIfRunning) or looks
 * for the lock. Every wait is 500 ms and counts against one shared 2000 ms budget. When the budget
 * runs out, the LockTimeoutHandler is called, and acquire returns null if the handler does not
 * throw. The returned object holds the lock until release.
 */
package org.tmatesoft.translator.chook;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryLock {
    /**
     * Shared by both wait branches of acquire: four 500 ms sleeps, in any mix of the two, reach
     * it.
     */
    private static final long TIMEOUT_MS = 2000;

    @Nullable
    public static RepositoryLock acquire(@NotNull AbstractRepositoryConfigurator config,
                                         boolean waitIfRunning,
                                         @NotNull ConflictPolicy listener,
                                         LockTimeoutHandler handler) throws TranslatorException {
        // Uses the daemon options from the repository configuration; the other overload takes them
        // explicitly.
        return acquire(config, waitIfRunning, config.getRepositoryConfig().getDaemon(), listener, handler);
    }

    @Nullable
    public static RepositoryLock acquire(@NotNull AbstractRepositoryConfigurator config,
                                         boolean waitIfRunning,
                                         @NotNull DaemonOptions daemonOptions,
                                         @NotNull ConflictPolicy listener,
                                         LockTimeoutHandler handler) throws TranslatorException {
        final PidFile daemonInfoFile = new PidFile(daemonOptions.getFile());
        long total = 0;
        ExclusiveLock lock = null;
        // Loops until a lock is held. The only other ways out are a handler call followed by
        // return null, or an exception raised inside the loop.
        while (lock == null) {
            listener.checkCancelled();
            DaemonInfo daemonInfo = daemonInfoFile.readPid();
            Log2.getInstance().info("Daemon info %s from file '%s'", daemonInfo, daemonInfoFile.getPidFile());
            // Stale info is removed: a daemon process that cannot be killed (e.g. one that has
            // already ended), or invalid daemon info, should not block the lock.
            if (daemonInfo.isValid()) {
                // When terminateProcess reports success, the file is left in place, so with
                // waitIfRunning the step below waits for it to go away.
                if (!config.getContext().terminateProcess(daemonInfo.getPid())) {
                    daemonInfoFile.deletePidFile();
                }
            } else {
                daemonInfoFile.deletePidFile();
            }
            // With waitIfRunning, a pid file that is still readable makes this pass sleep instead
            // of looking for the lock. Once 2000 ms have passed in total, onRunningProcess
            // receives the daemon info read on this pass.
            if (waitIfRunning && daemonInfoFile.isReadable()) {
                listener.checkCancelled();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log2.getInstance().info(e);
                }
                total += 500;
                if (total >= TIMEOUT_MS) {
                    handler.onRunningProcess(config.getDirectory(), daemonInfo, daemonInfoFile, config.getContext());
                    return null;
                }
            } else {
                lock = daemonInfoFile.findLock();
                // With waitIfRunning, if the pid file has become readable again since the check
                // above, the lock is given back and the loop starts over. In that mode a lock is
                // kept only while no pid file can be read.
                if (waitIfRunning && lock != null && daemonInfoFile.isReadable()) {
                    if (!lock.release()) {
                        Log2.getInstance().warn("Failed to release exclusive lock");
                    }
                    lock = null;
                }
                if (lock == null) {
                    listener.checkCancelled();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log2.getInstance().info(e);
                    }
                    total += 500;
                    // Reached only when no lock was kept, so onLockTimeout is called here rather
                    // than onRunningProcess.
                    if (total >= TIMEOUT_MS) {
                        handler.onLockTimeout(config.getDirectory(), config.getContext());
                        return null;
                    }
                }
            }
        }

        return new RepositoryLock(lock);
    }

    private final ExclusiveLock lock;

    private RepositoryLock(ExclusiveLock lock) {
        this.lock = lock;
    }

    /**
     * Returns the outcome of releasing the held lock and logs a warning when that fails.
     */
    public boolean release() {
        boolean res = lock.release();
        if (!res) {
            Log2.getInstance().warn("Failed to release exclusive lock");
        }
        return res;
    }

    /**
     * Reports both timeouts by throwing. The running-process message names the pid file, which the
     * user may delete, and the lock message names the repository directory.
     */
    public static LockTimeoutHandler TIMEOUT_THROWING_HANDLER = new LockTimeoutHandler() {
        @Override
        public void onRunningProcess(@NotNull File location, @NotNull DaemonInfo daemonInfo,
                                     @NotNull PidFile daemonInfoFile,
                                     @NotNull Config2 platform) throws TranslatorException {
            throw TranslatorException.of("Time out waiting for running '%s' process" +
                            " (pid = %s) to terminate.\n\nPlease, terminate the process manually and then repeat the operation\n" +
                            "or delete '%s' file to force operation to run.",
                    Version.getInstance().getName(), daemonInfo.getPid(), daemonInfoFile.getPidFile());
        }

        @Override
        public void onLockTimeout(@NotNull File location, @NotNull Config2 platform) throws TranslatorException {
            throw TranslatorException.of("Time out locking repository at '%s'.\n\nPlease make sure that no other %s " +
                            "process is running now on this repository\nand then repeat the operation.",
                    location, Version.getInstance().getName());
        }
    };

    /**
     * onRunningProcess throws only when the daemon info is valid and the platform reports its pid
     * as not running. For a valid pid that is running, it deletes the pid file and returns, so
     * acquire returns null; for invalid info it does nothing. Lock timeouts are handled as in
     * TIMEOUT_THROWING_HANDLER.
     */
    public static LockTimeoutHandler KILLING_HANDLER = new LockTimeoutHandler() {
        @Override
        public void onRunningProcess(@NotNull File location, @NotNull DaemonInfo daemonInfo,
                                     @NotNull PidFile daemonInfoFile,
                                     @NotNull Config2 platform) throws TranslatorException {
            if (daemonInfo.isValid()) {
                if (!platform.isProcessRunning(daemonInfo.getPid())) {
                    throw TranslatorException.of("Unable to kill process (pid = %s) that works with the repository at '%s'.\n\n" +
                                    "Please, terminate it manually and then repeat the operation.",
                            daemonInfo.getPid(), location);
                } else {
                    daemonInfoFile.deletePidFile();
                }
            }
        }

        @Override
        public void onLockTimeout(@NotNull File location, @NotNull Config2 platform) throws TranslatorException {
            TIMEOUT_THROWING_HANDLER.onLockTimeout(location, platform);
        }
    };
}
