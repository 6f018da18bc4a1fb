/*
 * A thread that records that it has started as soon as it runs, then waits on its own monitor
 * until release() is called. TranslatorContext.checkCancelled treats a started signal thread as a
 * cancellation request.
 */
package org.tmatesoft.translator.applypatch;

import java.util.concurrent.atomic.AtomicBoolean;

import org.tmatesoft.translator.logging.Log2;

// Blocks in run() until release() is called.
public class SignalThread extends Thread {

    /**
     * started is atomic because other threads poll it without holding the monitor, while released
     * is read and written only under the monitor.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private boolean released;

    public SignalThread() {
        released = false;
    }

    public boolean isStarted() {
        return started.get();
    }

    public synchronized void release() {
        released = true;
        notifyAll();
    }

    @Override
    public void run() {
        started.set(true);
        synchronized (this) {
            while (!released) {
                try {
                    // An interrupt is logged and the wait resumes, so only release() ends the
                    // loop.
                    wait();
                } catch (InterruptedException e) {
                    Log2.getInstance().error(e);
                }
            }
        }
    }
}
