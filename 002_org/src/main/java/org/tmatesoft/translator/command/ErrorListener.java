package org.tmatesoft.translator.command;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Callbacks of a daemon shutdown, from the request to the end; a pid of zero or below means the
 * pid is unknown. ShutdownListener prints them, DEFAULT ignores them.
 */
public interface ErrorListener {

    /**
     * Every callback does nothing, so a caller that needs no output can pass DEFAULT instead of
     * null.
     */
    ErrorListener DEFAULT = new ErrorListener() {
        public void onShutdownStart() {
        }

        public void onNotRunning(int pid) {
        }

        public void onShutdownRequested(int pid) {
        }

        public void onBusy(int pid, long msLeft) {
        }

        public void onShutdownError(int pid, TranslatorException e) {
        }

        public void onTimeout(int pid) {
        }

        public void onKilled(int pid) {
        }

        public void onKillFailed(int pid) {
        }

        public void onExitRequested(int pid) {
        }

        public void onComplete() {
        }
    };

    /**
     * Takes no pid because it comes before any other callback.
     */
    void onShutdownStart();

    void onNotRunning(int pid);

    void onShutdownRequested(int pid);

    void onBusy(int pid, long msLeft);

    /**
     * The shutdown request failed for this pid, and e carries the cause.
     */
    void onShutdownError(int pid, TranslatorException e);

    void onTimeout(int pid);

    void onKilled(int pid);

    void onKillFailed(int pid);

    void onExitRequested(int pid);

    /**
     * Called last, after whichever outcome was reported.
     */
    void onComplete();
}
