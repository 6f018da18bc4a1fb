package org.tmatesoft.translator.cli;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Receives the steps of shutting down a background process (the daemon): the request, waiting,
 * timeout, kill and the outcome. The pid is zero or below when it is not known.
 */
public interface ConflictOptions {

    /**
     * Ignores every step.
     */
    ConflictOptions DEFAULT = new ConflictOptions() {
        // DEFAULT overrides only the report methods, so the forwarding defaults below, such as
        // waiting, still reach these empty bodies.
        @Override
        public void reportAboutToShutdown() {
        }

        @Override
        public void reportNotRunning(int pid) {
        }

        @Override
        public void reportShutdownRequested(int pid) {
        }

        @Override
        public void reportBusy(int pid, long timeout) {
        }

        @Override
        public void reportShutdownError(int pid, TranslatorException error) {
        }

        @Override
        public void reportTimeout(int pid) {
        }

        @Override
        public void reportKilled(int pid) {
        }

        @Override
        public void reportKillFailed(int pid) {
        }

        @Override
        public void reportExiting(int pid) {
        }

        @Override
        public void reportNothing() {
        }
    };

    void reportAboutToShutdown();

    void reportNotRunning(int pid);

    void reportShutdownRequested(int pid);

    /**
     * The process is busy; the shutdown is retried after timeout milliseconds.
     */
    void reportBusy(int pid, long timeout);

    void reportShutdownError(int pid, TranslatorException error);

    void reportTimeout(int pid);

    void reportKilled(int pid);

    void reportKillFailed(int pid);

    /**
     * The process took the request and exits now.
     */
    void reportExiting(int pid);

    /**
     * The shutdown is over and nothing more is to be reported.
     */
    void reportNothing();

    // The names under which the daemon client reports the same steps.

    default void shutdownStarted() {
        // Each default only forwards to one report method; an implementation that also overrides a
        // default cuts that forward for this name.
        reportAboutToShutdown();
    }

    default void daemonNotFound(int pid) {
        reportNotRunning(pid);
    }

    default void shutdownRequested(int pid) {
        reportShutdownRequested(pid);
    }

    /**
     * The timeout passes through unchanged as the retry delay in milliseconds that reportBusy
     * receives.
     */
    default void waiting(int pid, long timeout) {
        reportBusy(pid, timeout);
    }

    default void shutdownTimedOut(int pid) {
        reportTimeout(pid);
    }

    /**
     * A stopped daemon reports as exiting; there is no separate stopped step among the report
     * methods.
     */
    default void daemonStopped(int pid) {
        reportExiting(pid);
    }

    default void shutdownFailed(int pid, TranslatorException error) {
        reportShutdownError(pid, error);
    }

    /**
     * The end of a shutdown arrives as reportNothing.
     */
    default void shutdownFinished() {
        reportNothing();
    }

    default void daemonKilled(int pid) {
        reportKilled(pid);
    }

    default void daemonKillFailed(int pid) {
        reportKillFailed(pid);
    }
}
