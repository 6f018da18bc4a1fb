package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * Runs "git mv": the command that GitExecutor hands out in the slot of 003 Git.mv (the names of the commands missing in this package do not tell their commands: see GitLog).
 */
public class GitShow extends GitNamedCommand {

    /**
     * Adds no options of its own; runs as bare "mv".
     */
    public GitShow( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "mv" );
    }

}
