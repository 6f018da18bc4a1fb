/*
 * Builds the argument list for a quiet checkout of either a ref or a branch name, with optional
 * forcing. Each of the executor's two checkout methods sets one of target or branchName, and the
 * arguments are built only when the command runs.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.GitRef;

import java.io.File;

public class GitCheckout extends GitNamedCommand {

    private GitRef target;

    private boolean force;

    private String branchName;

    public GitCheckout( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "checkout" );
    }

    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        builder.add( "-q" );
        if ( isForce() ) {
            builder.add( "--force" );
        }
        // A set target wins over a branch name: with both set, only target.getRefName() is passed,
        // and with neither set no ref argument is added at all.
        if ( getTarget() != null ) {
            builder.add( target.getRefName() );
        }
        else if ( getBranchName() != null ) {
            builder.add( branchName );
        }
        return builder;
    }

    public boolean isForce() {
        return force;
    }

    public GitCheckout setForce( boolean force ) {
        this.force = force;
        return this;
    }

    public GitCheckout setBranchName( String branchName ) {
        this.branchName = branchName;
        return this;
    }

    public GitCheckout setTarget( GitRef target ) {
        this.target = target;
        return this;
    }

    public GitRef getTarget() {
        return target;
    }

    public String getBranchName() {
        return branchName;
    }

}
