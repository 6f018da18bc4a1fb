/*
 * Builds arguments for git push to a remote, naming branch ref specs, plain refs and, optionally,
 * --all. Every setting is optional and is read when the arguments are built.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.fetch.BranchName;

import java.io.File;
import java.util.Collection;

public class GitPush extends GitNamedCommand {

    private String remote;
    private Collection<BranchName> refSpecs;
    private boolean all;
    private Collection<String> refs;

    public GitPush( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "push" );
    }

    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        // The order is remote, ref spec names, refs, then --all; e.g. remote "origin" with ref
        // spec names "x" and "y" gives "origin x y". A null remote is skipped by GitArgs.add, and
        // a null collection adds nothing.
        builder.add( getRemote() );
        if ( getRefSpecs() != null ) {
            for ( BranchName refSpec : getRefSpecs() ) {
                builder.add( refSpec.getName() );
            }
        }
        if ( getRefs() != null ) {
            for ( String ref : getRefs() ) {
                builder.add( ref );
            }
        }
        if ( isAll() ) {
            builder.add( "--all" );
        }
        return builder;
    }

    public GitPush setRefs( Collection<String> refs ) {
        this.refs = refs;
        return this;
    }

    public GitPush setRefSpecs( Collection<BranchName> refSpecs ) {
        this.refSpecs = refSpecs;
        return this;
    }

    public GitPush setRemote( String remote ) {
        this.remote = remote;
        return this;
    }

    public GitPush setAll( boolean all ) {
        this.all = all;
        return this;
    }

    private Collection<String> getRefs() {
        return refs;
    }

    private Collection<BranchName> getRefSpecs() {
        return refSpecs;
    }

    private String getRemote() {
        return remote;
    }

    private boolean isAll() {
        return all;
    }

}
