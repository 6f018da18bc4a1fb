/*
 * Prints console messages for each stage of starting the shared daemon: binary installation or
 * upgrade, the start itself, and failure or interruption. A single announced flag lets the binary
 * messages share one leading blank line. The flag belongs to the instance, so two listeners each
 * print their own leading blank line.
 */
package org.tmatesoft.translator.shareddaemon;

import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.util.Version;

public class ConsoleStartListener implements DaemonStartListener {

    private final ConsolePrinter output;
    /**
     * Set after the first binaries message; until then, a blank line precedes any binaries
     * message.
     */
    private boolean announced;

    public ConsoleStartListener(ConsolePrinter printer) {
        this.output = printer;
    }

    protected ConsolePrinter getOutput() {
        return output;
    }

    @Override
    public void onBinariesInstalled(Version installedVersion) {
        // Only the first binaries message of this instance gets a separating blank line; later
        // ones follow it directly.
        if (!announced) {
            output.printBlankLine();
        }
        output.printLine("%s binaries have been installed (version %s#%s).",
                installedVersion.getName(), installedVersion.getBuildVersion(), installedVersion.getBuildNumber());
        announced = true;
    }

    @Override
    public void onBinariesUpgraded(Version oldSettings, Version newSettings) {
        if (!announced) {
            output.printBlankLine();
        }
        output.printLine("%s binaries have been upgraded (%s#%s > %s#%s).",
                newSettings.getName(), oldSettings.getBuildVersion(), oldSettings.getBuildNumber(),
                newSettings.getBuildVersion(), newSettings.getBuildNumber());
        announced = true;
    }

    @Override
    public void onInterrupted() {
        // Clears any progress line first so the messages do not land on top of it.
        output.updateProgress(null);
        // An interruption is written to the error stream, with blank lines around the red text,
        // whereas onFailed writes through the normal output.
        output.printErrLine("");
        output.printErrLine("");
        output.printRedError("Start of background shared daemon process INTERRUPTED");
        output.printErrLine("");
    }

    @Override
    public void onFailed() {
        output.updateProgress(null);
        output.printBlankLine();
        output.printRed("Start of background shared daemon process FAILED");
        output.printBlankLine();
    }

    @Override
    public void onStarting() {
        output.printBlankLine();
        output.printLine("Starting background shared daemon process...");
    }

    @Override
    public void onStarted(long pid) {
        output.printBlankLine();
        output.printLine("Background shared daemon process (pid %s) STARTED", pid);
        output.printBlankLine();
    }

}
