package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.CommandRunner;

import java.io.File;
import java.util.Arrays;

/**
 * Runs Git automatic garbage collection in the obtained Git repository.
 */
final class AutoGc implements GcCommand {

    @Override
    public void run(String gitPath, File gitDir) {
        // Setting autoDetach to 0 keeps gc in the foreground, so the call returns only after
        // collection finishes.
        CommandRunner.runIn(Arrays.asList(gitPath, "-c", "gc.autoDetach=0", "gc", "--auto"), gitDir);
    }
}
