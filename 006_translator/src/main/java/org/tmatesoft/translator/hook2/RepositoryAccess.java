package org.tmatesoft.translator.hook2;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.CommandDaemon;
import org.tmatesoft.translator.daemon.DaemonSession;

/**
 * A configured repository as the daemon serves it.
 */
public interface RepositoryAccess {

    /**
     * Root directory of the configured repository; never null.
     */
    @NotNull
    File getDirectory();

    /**
     * The session through which the daemon synchronizes this repository.
     */
    DaemonSession openSession(CommandDaemon daemon);
}
