package org.tmatesoft.translator.cli;

import org.tmatesoft.translator.logging.Logger2;

/**
 * Shutdown hook of the command line session. When the JVM is asked to stop (Ctrl-C), it marks the
 * session as cancelled and waits until the running operation has ended, so that the operation can
 * notice the cancellation and clean up before the JVM exits.
 */
public class CancelMonitor extends Thread {

    /**
     * All three fields are read and written only while holding this object's monitor.
     */
    private boolean cancelled;
    private boolean finished;
    private int operations;

    public CancelMonitor() {
        super("cancel-monitor");
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized void beginOperation() {
        operations++;
    }

    public synchronized void endOperation() {
        // The guard stops an unmatched endOperation from driving the count below zero. A negative
        // count would hide a later operation from run.
        if (operations > 0) {
            operations--;
        }
        // Wakes run so that it checks the count again.
        notifyAll();
    }

    /**
     * Called when the session ends: a pending shutdown no longer waits.
     */
    public synchronized void finish() {
        finished = true;
        notifyAll();
    }

    @Override
    public void run() {
        synchronized (this) {
            cancelled = true;
            Logger2.getInstance().logMessage("Cancellation requested.");
            // A loop rather than a single wait, so a spurious wakeup cannot end the wait early.
            // The wait ends only when no operation runs or finish was called.
            while (operations > 0 && !finished) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // When interrupted, it stops waiting and lets the JVM exit while an operation
                    // may still run.
                    return;
                }
            }
        }
    }
}
