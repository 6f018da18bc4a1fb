/*
 * Builds arguments for the init subcommand: the repository location, then the target directory,
 * then --stdlayout when enabled.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;

public class GitInit extends GitCustomCommand {

    private RepositoryLocation location;

    private boolean stdLayout;

    public GitInit( GitExecutor git, File workingDirectory, RepositoryLocation location ) {
        super( git, workingDirectory, "init" );
        this.location = location;
    }

    public GitInit setStdLayout( boolean stdLayout ) {
        this.stdLayout = stdLayout;
        return this;
    }

    @Override
    protected GitArgs addCustomCommandOptions( GitArgs builder ) {
        // The location is passed in its toString form, and the working directory is also repeated
        // as a positional argument.
        builder.add( location.toString() );
        builder.add( getWorkingDirectory().toString() );
        if ( stdLayout ) {
            builder.add( "--stdlayout" );
        }
        return builder;
    }

}
