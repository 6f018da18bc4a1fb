/*
 * Runs the 'stop' subcommand. Under the scheduler lock it calls runWithin with a stop listener and
 * a 30000 ms limit. Any Throwable is wrapped into a TranslatorException, and the lock is always
 * released.
 */
package org.tmatesoft.translator.scheduler;

import org.tmatesoft.translator.command.ErrorListener;
import org.tmatesoft.translator.command.ShutdownListener;
import org.tmatesoft.translator.daemon.SharedDaemonLauncher;
import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.util.TranslatorException;

public class StopAction extends DaemonAction {
    
    protected StopAction(DaemonCommand command) {
        super(command);
    }
    
    @Override
    public void run() throws TranslatorException {
        SharedDaemonLauncher sharedDaemon = createSharedDaemon();
        ExclusiveLock lock = acquireLock();
        try {
            // The boolean result is ignored, because the work happens inside runWithin.
            if (sharedDaemon.runWithin(true, 30000L, createStopProcess())) { }
        } catch (Throwable throwable) {
            throw TranslatorException.wrapCause(throwable);
        } finally {
            lock.release();
        }
    }
    
    private ErrorListener createStopProcess() {
        // The third flag is true here and false in StartAction's listener.
        return new ShutdownListener(getCommand().getOutput(), true, true, "background shared daemon process");
    }
    
}
