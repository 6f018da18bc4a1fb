/*
 * JVM shutdown hook that, if it was given pid info, takes the pid file lock and has the owning
 * daemon delete the file when it still names that daemon. A lock error is ignored, and a lock that
 * was taken is always released.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.util.TranslatorException;

final class ShutdownHook extends Thread {

    final CommandDaemon owner;
    private DaemonInfo pidInfo;

    public ShutdownHook(CommandDaemon owner, DaemonInfo pidInfo) {
        this.owner = owner;
        this.pidInfo = pidInfo;
    }

    private DaemonInfo getPidInfo() {
        return pidInfo;
    }

    @Override
    public void run() {
        if (getPidInfo() == null) {
            return;
        }

        ExclusiveLock lock = null;
        try {
            lock = owner.getPidFile().lock();
            owner.releasePidFile();
        } catch (TranslatorException ptle) {
            // nothing to do
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }
}
