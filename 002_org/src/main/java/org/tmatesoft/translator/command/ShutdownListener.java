/*
 * Prints the console messages for each stage of shutting down a process: start, not running,
 * request sent, busy retries, timeout, kill result and exit. describe supplies the process name
 * and capitalizes it where it opens a sentence. interactive adds the version header at start and
 * drops the trailing blank line after a failure, and forceShutdown only adds a note on timeout.
 * onShutdownError ends by calling onKillFailed, so both failure paths close with the same SHUTDOWN
 * FAILED footer.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.util.TranslatorException;

public class ShutdownListener implements ErrorListener {

    private final ConsolePrinter progress;

    /**
     * Set once in the constructor; interactive shapes the framing lines and forceShutdown only
     * affects onTimeout.
     */
    private boolean interactive;
    private boolean forceShutdown;
    private String processName;

    public ShutdownListener(ConsolePrinter progress, boolean forceShutdown, boolean interactive) {
        this(progress, forceShutdown, interactive, "background translation process");
    }

    public ShutdownListener(ConsolePrinter progress, boolean forceShutdown, boolean interactive, String processName) {
        this.progress = progress;
        this.interactive = interactive;
        this.forceShutdown = forceShutdown;
        setProcessName(processName);
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    /**
     * Example: "background translation process" becomes "Background translation process". The
     * length check keeps charAt(0) away from an empty name, which is returned unchanged.
     */
    private Object describe(boolean capitalize) {
        if (capitalize && processName.length() > 0) {
            return Character.toUpperCase(processName.charAt(0)) + processName.substring(1);
        }
        return processName;
    }

    @Override
    public void onShutdownStart() {
        if (interactive) progress.printVersion();
        progress.printBlankLine();
        progress.printLine("About to shut down %s.", describe(false));
    }

    @Override
    public void onNotRunning(int pid) {
        // A pid of zero or below is left out of the message; the extra argument in the else branch
        // has no placeholder to fill.
        if (pid > 0) {
            progress.printLine("%s (pid %s) is not running.", describe(true), Integer.valueOf(pid));
        } else {
            progress.printLine("%s is not running.", describe(true), Integer.valueOf(pid));
        }
    }

    @Override
    public void onShutdownRequested(int pid) {
        progress.printLine("Shutdown request sent to %s (pid %s).", describe(false), Integer.valueOf(pid));
    }

    @Override
    public void onBusy(int pid, long msLeft) {
        // Integer division truncates: 1500 ms prints "1 second", and 999 ms prints "0 seconds".
        int secondsLeft = (int) (msLeft / 1000);
        progress.printLine("%s (pid %s) is busy, will retry in %s second%s.",
            describe(true),
            Integer.valueOf(pid),
            Integer.valueOf(secondsLeft),
            secondsLeft != 1 ? "s" : ""
        );
    }

    @Override
    public void onShutdownError(int pid, TranslatorException e) {
        // printOutFormatted starts the line, and the pid suffix or the period completes it through
        // printLine.
        progress.printOutFormatted("Error shutting down %s", new Object[] { describe(false) });
        if (pid > 0) {
            progress.printLine(" (pid %s).", Integer.valueOf(pid));
        } else {
            progress.printLine(".");
        }
        progress.printLine(e.getMessage());
        // Shares the kill-failure text and footer so an error ends the same way as a failed kill.
        onKillFailed(pid);
    }

    @Override
    public void onTimeout(int pid) {
        progress.printLine("Timeout exceeded shutting down %s (pid %s).", describe(false), Integer.valueOf(pid));
        if (forceShutdown) {
            progress.printLine("  Will force shutdown.");
        }
    }

    @Override
    public void onKilled(int pid) {
        progress.printLine("%s (pid %s) has been KILLED.", describe(true), Integer.valueOf(pid));
        progress.printBlankLine();
        progress.printLine("SHUTDOWN SUCCESSFUL");
    }

    @Override
    public void onKillFailed(int pid) {
        if (pid > 0) {
            progress.printLine("%s (pid %s) has NOT been killed.", describe(true), Integer.valueOf(pid));
        } else {
            progress.printLine("%s has NOT been killed.", describe(true));
        }
        progress.printLine("Use OS command or Task Manager to kill %s (pid %s) if necessary.", describe(false), Integer.valueOf(pid));
        progress.printBlankLine();
        progress.printLine("SHUTDOWN FAILED");
        // Interactive runs skip this final blank line; non-interactive runs, such as the one
        // started by UninstallCommand, get it.
        if (!interactive) progress.printBlankLine();
    }

    @Override
    public void onExitRequested(int pid) {
        progress.printLine("%s (pid %s) has received shutdown request and will exit NOW.", describe(true), Integer.valueOf(pid));
        progress.printBlankLine();
        progress.printLine("SHUTDOWN SUCCESSFUL");
    }

    @Override
    public void onComplete() {
    }
}
