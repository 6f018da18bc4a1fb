/*
 * Builds arguments for the clone subcommand: the repository location, the destination directory,
 * an optional standard layout flag and an optional revision range.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;

public class GitClone extends GitCustomCommand {

    private long endRevision;

    private long startRevision;

    private RepositoryLocation location;

    private boolean stdLayout;

    public GitClone( GitExecutor git, File workingDirectory, RepositoryLocation location ) {
        super( git, workingDirectory, "clone" );
        this.location = location;
        // -1 in either bound means unbounded; with both left at -1, no -r option is emitted.
        setStartRevision( -1 );
        setEndRevision( -1 );
    }

    @Override
    protected GitArgs addCustomCommandOptions( GitArgs builder ) {
        builder.add( location.toString() );
        builder.add( getWorkingDirectory().toString() );
        if ( stdLayout ) {
            builder.add( "--stdlayout" );
        }
        // A missing start becomes 1 and a missing end becomes HEAD, e.g. start 5 with end -1 gives
        // "-r 5:HEAD", and start -1 with end 10 gives "-r 1:10".
        if ( startRevision != -1 || endRevision != -1 ) {
            builder.add( "-r" );
            builder.add( "" +
                    ( startRevision != -1
                            ? startRevision
                            : 1 )
                    + ":" +
                    ( endRevision != -1
                            ? endRevision
                            : "HEAD" ) );
        }
        return builder;
    }

    public GitClone setEndRevision( long endRevision ) {
        this.endRevision = endRevision;
        return this;
    }

    public GitClone setStartRevision( long startRevision ) {
        this.startRevision = startRevision;
        return this;
    }

    public GitClone setStdLayout( boolean stdLayout ) {
        this.stdLayout = stdLayout;
        return this;
    }

}
