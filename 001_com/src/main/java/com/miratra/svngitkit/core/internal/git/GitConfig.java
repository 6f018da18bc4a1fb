package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * Runs "git svn find-rev &lt;key&gt;": the command that GitCommandFactory hands out in the slot of
 * 003 SvnCommandFactory.svnCommand (FindRevCommand; see GitLog for the names).
 */
public class GitConfig extends GitCustomCommand {

    private final String key;

    /**
     * key becomes the only argument after "svn find-rev", appended as given.
     */
    public GitConfig( GitExecutor git, File workingDirectory, String key ) {
        super( git, workingDirectory, "find-rev" );
        this.key = key;
    }

    @Override
    protected GitArgs addCustomCommandOptions( GitArgs builder ) {
        builder.add( key );
        return builder;
    }

}
