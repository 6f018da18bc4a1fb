package org.tmatesoft.translator.command;

import org.tmatesoft.translator.shareddaemon.SharedDaemonRepository;
import org.tmatesoft.translator.util.Version;

/**
 * Listener of an install run that is also told about the binaries installed into the repository
 * and its registration with a shared daemon.
 */
public interface ExtendedListener extends Listener {

    /**
     * Listener that ignores every step.
     */
    ExtendedListener DEFAULT = new ForwardingEventSink(Listener.DEFAULT);

    /**
     * Told the version that was replaced and the version that now stands in the repository.
     */
    void onBinariesUpgraded(Version previous, Version current);

    /**
     * Told the version that was installed when there is no earlier version to report.
     */
    void onBinariesInstalled(Version installed);

    /**
     * The repository was registered with the shared daemon kept in this directory.
     */
    void onSharedDaemonStarted(SharedDaemonRepository repository);

    /**
     * The repository was unregistered from the shared daemon kept in this directory.
     */
    void onSharedDaemonStopped(SharedDaemonRepository repository);
}
