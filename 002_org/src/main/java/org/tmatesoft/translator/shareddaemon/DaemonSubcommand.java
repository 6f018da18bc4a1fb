/*
 * Base for the start, stop and list actions of the daemon command. SharedDaemonCommand sets the
 * home before calling execute, and the helpers here read that home, so calling them earlier fails
 * on a null home. Each helper builds fresh objects: a DaemonConfig over the home's config file, a
 * DaemonClient from its loaded settings, and a lock on the home's lock file.
 */
package org.tmatesoft.translator.shareddaemon;

import java.io.File;

import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.process.LockHandle;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class DaemonSubcommand {

    private final SharedDaemonCommand command;
    private SharedDaemonRepository home;

    protected DaemonSubcommand(SharedDaemonCommand command) {
        this.command = command;
    }

    protected SharedDaemonCommand getCommand() {
        return command;
    }

    public abstract void execute() throws TranslatorException;

    /**
     * Returning true makes SharedDaemonCommand create the home when it is missing, instead of
     * requiring an existing one.
     */
    public boolean isBackground() {
        return false;
    }

    public void setHome(SharedDaemonRepository home) {
        this.home = home;
    }

    protected SharedDaemonRepository getHome() {
        return home;
    }

    protected DaemonClient createRunner() {
        DaemonConfig config = new DaemonConfig(getHome().getConfigFile());
        // Loads the config on every call, so the client reflects the file as it is at that moment.
        return new DaemonClient(config.load(), getHome().getDirectory(), getCommand().getEnvironment(), (RepositoryCleaner)
                getCommand().getEnvironment(), "shared-daemon");
    }

    protected LockHandle acquireLock() throws TranslatorException {
        return LockHandle.acquire(getHome().getLockFile());
    }

    protected DaemonConfig getConfig() {
        File configFile = getHome().getConfigFile();
        return new DaemonConfig(configFile);
    }

}
