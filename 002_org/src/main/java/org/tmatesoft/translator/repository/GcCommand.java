/*
 * Shared, stateless garbage-collection strategies; each runs a Git command line in the given
 * directory.
 */
package org.tmatesoft.translator.repository;

import java.io.File;

/**
 * Git garbage collector implementation.
 */
public interface GcCommand {

    GcCommand AUTO = new AutoGc();
    GcCommand PLAIN = new PlainGc();
    GcCommand AGGRESSIVE = new AggressiveGc();

    void run(String gitPath, File gitDir);

}
