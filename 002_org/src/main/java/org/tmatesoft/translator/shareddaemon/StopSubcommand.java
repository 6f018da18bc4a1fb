package org.tmatesoft.translator.shareddaemon;

import org.tmatesoft.translator.command.ErrorListener;
import org.tmatesoft.translator.command.ShutdownListener;
import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.LockHandle;
import org.tmatesoft.translator.util.TranslatorException;

public class StopSubcommand extends DaemonSubcommand {

    protected StopSubcommand(SharedDaemonCommand command) {
        super(command);
    }

    /**
     * Holds the home lock while stopping any running daemon, waiting up to 30000 ms. Every error
     * is rethrown as a TranslatorException after the lock is released.
     */
    @Override
    public void execute() throws TranslatorException {
        DaemonClient daemon = createRunner();
        LockHandle lock = acquireLock();
        try {
            if (daemon.shutdown(true, 30000L, createStopTask())) {
                return;
            }
        } catch (Throwable e) {
            throw TranslatorException.wrap(e);
        } finally {
            lock.release();
        }
    }

    private ErrorListener createStopTask() {
        ConsolePrinter printer = getCommand().getLog();
        return new ShutdownListener(printer, true, true, "background shared daemon process");
    }

}
