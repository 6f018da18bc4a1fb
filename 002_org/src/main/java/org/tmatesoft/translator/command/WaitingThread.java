package org.tmatesoft.translator.command;

/**
 * Shutdown hook of a command session. When the JVM is asked to stop (Ctrl-C), it marks the
 * session as finishing and holds the shutdown until notifyFinished is called, so the running
 * operation can notice it at its next checkpoint (TaskContext.cleanup) and roll back first.
 */
public class WaitingThread extends Thread {

    private boolean finished;
    private boolean released;

    public WaitingThread() {
        super("cancel-hook");
    }

    /**
     * True once the JVM has started to shut down.
     */
    public synchronized boolean isFinished() {
        return finished;
    }

    /**
     * Lets a pending shutdown go on; called when the session ends.
     */
    public synchronized void notifyFinished() {
        // This may come before the hook runs. run then finds released set and skips the wait.
        released = true;
        notifyAll();
    }

    @Override
    public void run() {
        synchronized (this) {
            // Set before waiting, so isFinished turns true as soon as the hook starts, even if
            // notifyFinished is never called.
            finished = true;
            // Loops because wait can wake spuriously. Only released being set ends the wait.
            while (!released) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt lets the shutdown go on without notifyFinished.
                    return;
                }
            }
        }
    }
}
