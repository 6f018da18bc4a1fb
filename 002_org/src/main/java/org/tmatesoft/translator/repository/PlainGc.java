package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.CommandRunner;

import java.io.File;
import java.util.Arrays;

/**
 * Runs manual Git garbage collection in a specified Git repository.
 */
final class PlainGc implements GcCommand {
    @Override
    public void run(String gitPath, File gitDir) {
        // Runs a full gc in the foreground because autoDetach is 0.
        CommandRunner.runIn(Arrays.asList(gitPath, "-c", "gc.autoDetach=0", "gc"), gitDir);
    }
}
