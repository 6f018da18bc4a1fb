package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.applypatch.SignalThread;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.Platform2;

/**
 * The run of one command line tool: platform access, console output and the signal thread that
 * setUp registers as a shutdown hook, so an interrupted run waits until tearDown releases it.
 */
public class Session implements HookEnvironment {

    @NotNull
    private final Platform2 context;
    @NotNull
    private final ConsolePrinter log;
    @Nullable
    private SignalThread signalThread;

    /**
     * Uses the default platform and a fresh console printer.
     */
    public Session() {
        this(Platform2.createDefault(), new ConsolePrinter());
    }

    public Session(@NotNull Platform2 context, @NotNull ConsolePrinter log) {
        this.context = context;
        this.log = log;
    }

    @NotNull
    @Override
    public Platform2 getContext() {
        return context;
    }

    @NotNull
    public ConsolePrinter getLog() {
        return log;
    }

    @NotNull
    @Override
    public ConsolePrinter getOutput() {
        return log;
    }

    @Nullable
    public synchronized SignalThread getSignalThread() {
        return signalThread;
    }

    /**
     * Registers a fresh signal thread, replacing the one of an earlier setUp.
     */
    @Override
    public synchronized void setUp() {
        if (signalThread != null) {
            Runtime.getRuntime().removeShutdownHook(signalThread);
        }
        signalThread = new SignalThread();
        Runtime.getRuntime().addShutdownHook(signalThread);
        Log2.getInstance().info("Registered signal thread.");
    }

    /**
     * Releases a shutdown that waits for the running operation; the hook stays registered.
     */
    @Override
    public synchronized void tearDown() {
        if (signalThread != null) {
            signalThread.release();
        }
        Log2.getInstance().info("Released signal thread.");
    }
}
