/*
 * Prints shared-daemon startup progress to a ConsolePrinter: starting, started with its pid,
 * interrupted, failed, and binaries installed or upgraded. The binaryReported flag limits the
 * blank separator line to the first binary message, so consecutive binary reports stay together.
 */
package org.tmatesoft.translator.scheduler;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.util.Version;

public class DaemonStartLogger implements DaemonStartListener {

    private final ConsolePrinter log;
    /**
     * Becomes true after the first binary report and is never reset.
     */
    private boolean binaryReported;

    public DaemonStartLogger(@NotNull ConsolePrinter log) {
        this.log = log;
    }

    protected ConsolePrinter getLog() {
        return log;
    }

    @Override
    public void onPathAdded(Version product) {
        if (!binaryReported) {
            log.newLine();
        }
        // Reports the product name with its build version and build number.
        log.info("%s binaries have been installed (version %s#%s).", product.getName(), product.getBuildVersion(), product.getBuildNumber());
        binaryReported = true;
    }

    @Override
    public void onPathRenamed(Version was, Version product) {
        if (!binaryReported) {
            log.newLine();
        }
        // Shows the old build, then the new one, joined by '>'.
        log.info("%s binaries have been upgraded (%s#%s > %s#%s).", product.getName(), was.getBuildVersion(), was.getBuildNumber(), product.getBuildVersion(), product.getBuildNumber());
        binaryReported = true;
    }

    @Override
    public void onInterrupted() {
        // Clears any earlier prefix so the banner prints bare.
        log.setPrefix(null);
        log.print("");
        log.print("");
        log.info("Start of background shared daemon process INTERRUPTED");
        log.print("");
    }

    @Override
    public void onFailed() {
        log.setPrefix(null);
        log.newLine();
        // Printed through printError, unlike the other messages, which use info.
        log.printError("Start of background shared daemon process FAILED");
        log.newLine();
    }

    @Override
    public void onStarting() {
        log.newLine();
        log.info("Starting background shared daemon process...");
    }

    @Override
    public void onStarted(long pid) {
        log.newLine();
        log.info("Background shared daemon process (pid %s) STARTED", pid);
        log.newLine();
    }
}
