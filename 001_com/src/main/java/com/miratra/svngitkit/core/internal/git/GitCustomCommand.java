package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * Builds "git svn &lt;subcommand&gt; &lt;options&gt;": the subcommand and its options follow "svn"
 * (twin of 003 SvnCommand).
 */
public class GitCustomCommand extends GitNamedCommand {

    private final String subcommand;

    /**
     * subcommand may be null, giving just "git svn" and skipping addCustomCommandOptions.
     */
    public GitCustomCommand( GitExecutor git, File workingDirectory, String subcommand ) {
        super( git, workingDirectory, "svn" );
        this.subcommand = subcommand;
    }

    @Override
    protected GitArgs createCommandBuilder() {
        GitArgs builder = super.createCommandBuilder();
        // With no subcommand only "git svn" is run.
        if ( getSubcommand() != null ) {
            builder.add( getSubcommand() );
            builder = addCustomCommandOptions( builder );
        }
        return builder;
    }

    protected String getSubcommand() {
        return subcommand;
    }

    /**
     * Hook for subclasses; called only when a subcommand is set, and its options follow the
     * subcommand.
     */
    protected GitArgs addCustomCommandOptions( GitArgs builder ) {
        return builder;
    }

}
