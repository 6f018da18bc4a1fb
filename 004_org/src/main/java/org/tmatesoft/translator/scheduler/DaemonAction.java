/*
 * Base of the daemon subcommand actions. DaemonCommand creates an action, assigns its
 * SchedulerDirectory and forced flag, then calls run(). The helpers build the launcher, lock and
 * config from that directory, so they must not be used before setDirectory.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.SharedDaemonLauncher;
import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class DaemonAction {

    private final DaemonCommand command;
    private SchedulerDirectory directory;
    /**
     * Set by DaemonCommand, and true only when this run created the directory's config file.
     */
    private boolean forced;

    protected DaemonAction(@NotNull DaemonCommand command) {
        this.command = command;
    }

    protected DaemonCommand getCommand() {
        return command;
    }

    public abstract void run() throws TranslatorException;

    /**
     * A background action gets a directory that is created and initialized if needed. The others
     * require an existing configured one.
     */
    public boolean isBackground() {
        return false;
    }

    public void setDirectory(SchedulerDirectory directory) {
        this.directory = directory;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isForced() {
        return forced;
    }

    protected SchedulerDirectory getDirectory() {
        return directory;
    }

    /**
     * Rereads the config on every call. The launcher receives the daemon settings, the root, and
     * the command's context and environment.
     */
    protected SharedDaemonLauncher createSharedDaemon() {
        DaemonConfig config = new DaemonConfig(getDirectory().getConfigFile());
        return new SharedDaemonLauncher(config.getDaemonSettings(), getDirectory().getRoot(), getCommand().getContext(), getCommand().getEnvironment(), "shared-daemon");
    }

    /**
     * Locks shared-daemon.lock under the root. The caller must release the lock.
     */
    protected ExclusiveLock acquireLock() throws TranslatorException {
        return ExclusiveLock.acquire(getDirectory().getLockFile());
    }

    /**
     * Builds a new DaemonConfig on each call, so no config state is kept between calls.
     */
    protected DaemonConfig getConfig() {
        File f = getDirectory().getConfigFile();
        return new DaemonConfig(f);
    }

}
