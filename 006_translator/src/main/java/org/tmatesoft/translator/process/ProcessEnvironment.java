package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.cli.CancelMonitor;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.Config2;

/**
 * The session of one program run: platform settings, console output and the cancel hook that
 * initialize registers and dispose releases.
 */
public class ProcessEnvironment implements CancellableContext {

    /**
     * Every member is assigned once here, so only the cancel hook changes after construction.
     */
    private final Config2 config;
    private final ReportMessages output;
    @Nullable
    private CancelMonitor canceller;

    public ProcessEnvironment(@NotNull Config2 config, @NotNull ReportMessages output) {
        this.config = config;
        this.output = output;
    }

    public ProcessEnvironment() {
        this(Config2.forConfiguredAccess(), new ReportMessages());
    }

    @NotNull
    @Override
    public Config2 getConfig() {
        return config;
    }

    @NotNull
    @Override
    public ReportMessages getMessages() {
        return output;
    }

    @NotNull
    public ReportMessages getOutput() {
        return output;
    }

    @Nullable
    public synchronized CancelMonitor getCanceller() {
        return canceller;
    }

    /**
     * Registers a fresh cancel hook, replacing the one of an earlier initialize.
     */
    public synchronized void initialize() {
        // A new monitor is a new thread, so without this removal a second initialize would leave
        // two hooks that both run at shutdown.
        if (canceller != null) {
            Runtime.getRuntime().removeShutdownHook(canceller);
        }
        canceller = new CancelMonitor();
        Runtime.getRuntime().addShutdownHook(canceller);
        Logger2.getInstance().logMessage("Registered cancel hook.");
    }

    /**
     * Releases a shutdown that waits for the running operation; the hook stays registered.
     */
    public synchronized void dispose() {
        if (canceller != null) {
            canceller.finish();
        }
        Logger2.getInstance().logMessage("Unblocked cancel hook.");
    }

    @Override
    public void beginOperation() {
        // Read through the synchronized getter. Before initialize this is null, and operations run
        // without being tracked for cancel.
        CancelMonitor monitor = getCanceller();
        if (monitor != null) {
            monitor.beginOperation();
        }
    }

    @Override
    public void endOperation() {
        CancelMonitor monitor = getCanceller();
        if (monitor != null) {
            monitor.endOperation();
        }
    }
}
