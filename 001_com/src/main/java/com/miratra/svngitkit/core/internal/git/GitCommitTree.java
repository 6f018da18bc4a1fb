package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * Runs "git clone": the command that GitExecutor hands out in the slot of 003 Git.clone (the names of the commands missing in this package do not tell their commands: see GitLog).
 */
public class GitCommitTree extends GitNamedCommand {

    /**
     * Adds no options here, so the command runs as bare "clone".
     */
    public GitCommitTree( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "clone" );
    }

}
