/*
 * Asks Version for the latest available release, passing the given file and true, and logs the
 * result; it runs as a Runnable, so it can be scheduled on a background thread.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.Version;

public class VersionFetcher implements Runnable {

    private final File file;

    public VersionFetcher(@NotNull File file) {
        this.file = file;
    }

    @Override
    public void run() {
        fetchLatestVersion();
    }

    protected void fetchLatestVersion() {
        final Logger2 logger = Logger2.getInstance();
        logger.debug("Fetching information on the latest available version.");

        final Version version = Version.getInstance();
        final Version result = version.getLatestAvailable(file, true);

        logger.info("Latest version is: %s.", result);
    }

}
