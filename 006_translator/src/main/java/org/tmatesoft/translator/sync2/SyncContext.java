package org.tmatesoft.translator.sync2;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.ConfigureContext;

/**
 * What a shared daemon task runs with: the command-line context (console, platform, cancellation)
 * and the shared daemon directory.
 */
public class SyncContext {

    @NotNull
    private final ConfigureContext session;
    @NotNull
    private final HooksInstaller home;

    /**
     * Both values are fixed for the lifetime of the context.
     */
    public SyncContext(@NotNull ConfigureContext session, @NotNull HooksInstaller home) {
        this.session = session;
        this.home = home;
    }

    @NotNull
    public ConfigureContext getSession() {
        return session;
    }

    @NotNull
    public HooksInstaller getHome() {
        return home;
    }

    /**
     * The shared daemon directory.
     */
    @NotNull
    public File getDirectory() {
        // getDirectory, getName and getFile all read from the same HooksInstaller passed to the
        // constructor.
        return home.getDirectory();
    }

    /**
     * The path of the shared daemon's configuration file.
     */
    @NotNull
    public String getName() {
        return home.getName();
    }

    /**
     * The directory the shared daemon runs its program binaries from.
     */
    @NotNull
    public File getFile() {
        return home.getLibDirectory();
    }
}
