package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;

/**
 * Told when a daemon starts serving requests and when it shuts down (CommandDaemon fires both).
 */
public interface DaemonListener {

    void onDaemonStart(@NotNull CommandDaemon daemon);

    /**
     * Gets no daemon argument. A listener that needs the daemon keeps the one from onDaemonStart.
     */
    void onDaemonShutdown();
}
