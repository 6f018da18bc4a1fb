package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * Runs "git pack-refs": the command that GitExecutor hands out in the slot of 003 Git.packRefs (the names of the commands missing in this package do not tell their commands: see GitLog).
 */
public class GitDiffTree extends GitNamedCommand {

    /**
     * Adds no options, so the command runs as bare "pack-refs".
     */
    public GitDiffTree( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "pack-refs" );
    }

}
