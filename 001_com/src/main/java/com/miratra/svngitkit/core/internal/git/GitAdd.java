package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * Runs "git add" (twin of 003 Add, in the same slot of GitExecutor).
 */
public class GitAdd extends GitNamedCommand {

    /**
     * Adds no options of its own beyond the command name.
     */
    public GitAdd( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "add" );
    }

}
