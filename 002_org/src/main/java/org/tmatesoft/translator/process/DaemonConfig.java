/*
 * Supplies a command's platform support and console printer, and manages one JVM shutdown hook
 * held in a static field shared by all instances. start swaps any earlier hook for a fresh
 * WaitingThread under a class-wide lock, so the runtime holds at most one hook registered here;
 * stop calls notifyFinished on the current hook but leaves it registered.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.command.WaitingThread;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.PlatformSupport;

public class DaemonConfig implements CommandContext {

    private static WaitingThread cancelHook;

    private final PlatformSupport settings;
    private final ConsolePrinter context;

    public DaemonConfig(ConsolePrinter context, PlatformSupport settings) {
        super();
        this.context = context;
        this.settings = settings;
    }

    public DaemonConfig() {
        this(new ConsolePrinter(), PlatformSupport.createPlatform());
    }

    @Override
    public PlatformSupport getContext() {
        return settings;
    }

    @Override
    public ConsolePrinter getLog() {
        return context;
    }

    /**
     * Static state: returns null until start has run in this JVM, and returns the same hook
     * whichever instance is asked.
     */
    public WaitingThread getCancelHook() {
        return cancelHook;
    }

    @Override
    public void start() {
        synchronized (DaemonConfig.class) {
            if(cancelHook != null) {
                Runtime.getRuntime().removeShutdownHook(cancelHook);
            }
            cancelHook = new WaitingThread();
            Runtime.getRuntime().addShutdownHook(cancelHook);
            Log.getInstance().info("Registered cancel hook.");
        }
    }

    @Override
    public void stop() {
        synchronized (DaemonConfig.class) {
            if(cancelHook != null) {
                cancelHook.notifyFinished();
            }
            Log.getInstance().info("Unblocked cancel hook.");
        }
    }
}
