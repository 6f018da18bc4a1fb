package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * Runs "git svn fetch": the command that GitCommandFactory hands out in the slot of 003
 * SvnCommandFactory.svnFetch (see GitLog for the names).
 */
public class GitVersion extends GitCustomCommand {

    /**
     * No options follow the subcommand, since addCustomCommandOptions is not overridden.
     */
    public GitVersion( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "fetch" );
    }

}
