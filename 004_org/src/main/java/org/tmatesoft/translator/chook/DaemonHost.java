/*
 * Supplies the daemon's working directory and turns a Daemon into a CommitterService.
 */
package org.tmatesoft.translator.chook;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.CommitterService;
import org.tmatesoft.translator.daemon.Daemon;

public interface DaemonHost {

    @NotNull
    File getDaemonDir();

    CommitterService createDaemon(Daemon daemon);
}
