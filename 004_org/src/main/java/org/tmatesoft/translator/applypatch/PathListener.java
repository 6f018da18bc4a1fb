package org.tmatesoft.translator.applypatch;

import org.tmatesoft.translator.util.Version;

/**
 * Told when the program's binaries are installed into a directory for the first time, or replaced
 * there by another version.
 */
public interface PathListener {

    /**
     * Called when no version was installed there before.
     */
    void onPathAdded(Version version);

    /**
     * previous is the version being replaced; version is the one now installed.
     */
    void onPathRenamed(Version previous, Version version);
}
