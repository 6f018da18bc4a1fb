package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * Runs "git pull": the command that GitExecutor hands out in the slot of 003 Git.pull (the names of the commands missing in this package do not tell their commands: see GitLog).
 */
public class GitTag extends GitNamedCommand {

    /**
     * Adds no options of its own; runs as bare "pull".
     */
    public GitTag( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "pull" );
    }

}
