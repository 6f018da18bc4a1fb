package org.tmatesoft.translator.sync2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.util.Version;

/**
 * Prints the start of a shared daemon on the console (twin of 002 shareddaemon.ConsoleStartListener).
 */
public class DefaultDaemonCallback implements DaemonCallback {

    @NotNull
    private final ReportMessages output;
    /**
     * Never reset, so only the first version message of this callback gets a leading blank line.
     */
    private boolean announced;

    public DefaultDaemonCallback(@NotNull ReportMessages output) {
        this.output = output;
    }

    @Override
    public void choose(@NotNull Version installedVersion, @NotNull Version newVersion) {
        if (!announced) {
            output.newLine();
        }
        // For example, installed 1.2#100 and new 1.3#120 print "<name> binaries have been upgraded
        // (1.2#100 > 1.3#120).".
        output.println("%s binaries have been upgraded (%s#%s > %s#%s).",
                newVersion.getName(), installedVersion.getBuildVersion(), installedVersion.getBuildNumber(),
                newVersion.getBuildVersion(), newVersion.getBuildNumber());
        announced = true;
    }

    @Override
    public void choose(@NotNull Version newVersion) {
        if (!announced) {
            output.newLine();
        }
        output.println("%s binaries have been installed (version %s#%s).",
                newVersion.getName(), newVersion.getBuildVersion(), newVersion.getBuildNumber());
        announced = true;
    }

    @Override
    public void start() {
        output.newLine();
        output.println("Starting background shared daemon process...");
    }

    @Override
    public void finish(@Nullable Version version) {
        output.newLine();
        if (version != null) {
            output.println("Background shared daemon process (version %s#%s) STARTED", version.getBuildVersion(), version.getBuildNumber());
        } else {
            output.println("Background shared daemon process STARTED");
        }
        output.newLine();
    }

    @Override
    public void cancel() {
        // Unlike fail, the blank lines here go to the error stream, two of them before the red
        // line.
        output.printErrLine("");
        output.printErrLine("");
        output.printRedLine("Start of background shared daemon process INTERRUPTED");
        output.printErrLine("");
    }

    @Override
    public void fail() {
        output.newLine();
        output.printRedLine("Start of background shared daemon process FAILED");
        output.newLine();
    }
}
