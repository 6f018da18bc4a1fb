/*
 * Creates threads named after the product name with a "-shutdown-scheduler" suffix and marks them
 * daemon, so they never keep the JVM from exiting.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.Version;

class DaemonThreadFactory implements ThreadFactory {

    final ShutdownScheduler owner;

    DaemonThreadFactory(ShutdownScheduler owner) {
        this.owner = owner;
    }

    @Override
    @NotNull
    public Thread newThread(@NotNull Runnable target) {
        final Thread thread = new Thread(target);
        thread.setName(Version.getInstance().getName() + "-shutdown-scheduler");
        thread.setDaemon(true);
        return thread;
    }

}
