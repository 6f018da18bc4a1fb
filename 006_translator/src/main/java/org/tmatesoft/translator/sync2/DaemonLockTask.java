/*
 * Asks the shared background daemon to shut down while holding the pid lock, passing a
 * ShutdownReporter as the conflict options. The lock is released however the call ends, and
 * anything thrown is rethrown wrapped in TranslatorException.
 */
package org.tmatesoft.translator.sync2;

import org.tmatesoft.translator.cli.ConflictOptions;
import org.tmatesoft.translator.cli.ShutdownReporter;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonLockTask extends DaemonTask {
    protected DaemonLockTask(SyncContext context) {
        super(context);
    }

    @Override
    public void run() throws TranslatorException {
        DaemonClient daemon = getDaemon();

        ExclusiveLock lock = getPidLock();
        try {
            if (daemon.shutdown(true, 30 * 1000, createLock())) {
                return;
            }
        } catch (Throwable e) {
            throw TranslatorException.wrap(e);
        } finally {
            lock.release();
        }
    }

    private ConflictOptions createLock() {
        return new ShutdownReporter(getSession().getProcessName(), true, true, "background shared daemon process");
    }
}
