package org.tmatesoft.translator.sync2;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.ConfigureContext;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.daemon.SharedDaemonLauncher;
import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * One action of the shared daemon command: start or stop the daemon of a shared daemon directory
 * (twin of 002 shareddaemon.DaemonSubcommand and 004 scheduler.DaemonAction).
 */
public abstract class DaemonTask {

    @NotNull
    private final SyncContext context;
    /**
     * Null until configure is called; getHooks then falls back to the context's home.
     */
    private HooksInstaller hooks;
    private boolean persist;

    protected DaemonTask(@NotNull SyncContext context) {
        this.context = context;
    }

    @NotNull
    public SyncContext getContext() {
        return context;
    }

    /**
     * True for a task that creates the shared daemon directory where it is missing; the others
     * need an existing one.
     */
    public boolean isExclusive() {
        return false;
    }

    /**
     * Hands the task the shared daemon directory it works on.
     */
    public void configure(@NotNull HooksInstaller hooks) {
        this.hooks = hooks;
    }

    public abstract void run() throws TranslatorException;

    /**
     * Whether the directory was created by this run or its lib directory holds no installation of
     * the program, so the task records the class path it runs with in the configuration.
     */
    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    protected boolean shouldPersist() {
        return persist;
    }

    @NotNull
    protected HooksInstaller getHooks() {
        // Every path the task uses (config, lock, daemon) follows this choice, so configure must
        // come first.
        return hooks != null ? hooks : context.getHome();
    }

    @NotNull
    protected ConfigureContext getSession() {
        return context.getSession();
    }

    @NotNull
    protected LicenseStore getConfigSource() {
        // A new store on each call. It opens the configuration afresh, and load reloads it anyway.
        return new LicenseStore(getHooks().getDirectory());
    }

    /**
     * The client of the shared daemon process of the directory.
     */
    @NotNull
    protected DaemonClient getDaemon() throws TranslatorException {
        // load throws when the daemon section is missing, so this fails before any process is
        // contacted.
        return new SharedDaemonLauncher(getConfigSource().load(), getHooks().getDirectory(), getSession().getConfig(),
                getSession(), "shared-daemon");
    }

    /**
     * The lock that keeps start and stop runs on one directory apart.
     */
    @NotNull
    protected ExclusiveLock getPidLock() throws TranslatorException {
        // The lock file lies in the directory getHooks returns. Runs must agree on that directory
        // for the lock to keep them apart.
        return ExclusiveLock.acquire(getHooks().getLockFile());
    }
}
