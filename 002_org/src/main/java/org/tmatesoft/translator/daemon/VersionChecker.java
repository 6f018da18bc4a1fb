/*
 * A runnable that asks Version for the latest available version, passing its file, and writes the
 * result only to the debug log.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.Version;

public class VersionChecker implements Runnable {

    private final File file;

    public VersionChecker(File file) {
        this.file = file;
    }

    @Override
    public void run() {
        checkLatestVersion();
    }

    protected void checkLatestVersion() {
        Log.getInstance().info("Fetching information on the latest available version.");
        final Version appInfo = Version.getInstance().getLatestAvailable(file, true);
        Log.getInstance().debug("Latest version is: %s.", appInfo);
    }
}
