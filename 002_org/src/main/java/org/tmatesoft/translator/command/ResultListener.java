package org.tmatesoft.translator.command;

import org.tmatesoft.translator.util.Version;

/**
 * Reports the program binaries a command installed into a directory, or replaced with a newer
 * version there.
 */
public interface ResultListener {

    /**
     * Called with the version of the binaries that was just installed into the directory.
     */
    void onBinariesInstalled(Version installed);

    /**
     * previous is the version that was in the directory before current replaced it.
     */
    void onBinariesUpgraded(Version previous, Version current);
}
