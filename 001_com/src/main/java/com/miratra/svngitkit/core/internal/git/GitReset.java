/*
 * Builds arguments for git reset to a fixed target ref, optionally with --hard.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.GitRef;

import java.io.File;

public class GitReset extends GitNamedCommand {

    private final GitRef target;

    private boolean hard;

    public GitReset( GitExecutor git, File workingDirectory, GitRef target ) {
        super( git, workingDirectory, "reset" );
        this.target = target;
    }

    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        if ( hard ) {
            builder.add( "--hard" );
        }
        builder.add( target.getRefName() );
        // The trailing "--" ends the revisions, so the ref name is never read as a path; e.g. hard
        // gives "--hard <ref> --".
        builder.add( "--" );
        return builder;
    }

    public GitReset setHard( boolean hard ) {
        this.hard = hard;
        return this;
    }

}
