/*
 * Builds arguments for git fetch from a remote, branch ref specs, plain ref strings and the
 * --append and --force flags. Every setting is optional and is read only when the argument list is
 * built.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.fetch.BranchName;

import java.io.File;
import java.util.Collection;

public class GitFetch extends GitNamedCommand {

    private String remote;
    private Collection<BranchName> refSpecs;
    private boolean append;
    private Collection<String> refs;
    private boolean force;

    public GitFetch( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "fetch" );
    }

    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        // The order is remote, then each ref spec name, then each ref, then the flags; e.g. remote
        // "origin", refs ["a","b"] and force give "origin a b --force". A null remote is dropped
        // by GitArgs.add, and a null collection adds nothing.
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
        if ( isAppend() ) {
            builder.add( "--append" );
        }
        if ( force ) {
            builder.add( "--force" );
        }
        return builder;
    }

    public GitFetch setRemote( String remote ) {
        this.remote = remote;
        return this;
    }

    /**
     * The collection is kept as given and iterated at build time, so changes made to it before run
     * are included.
     */
    public GitFetch setRefSpecs( Collection<BranchName> refSpecs ) {
        this.refSpecs = refSpecs;
        return this;
    }

    public GitFetch setAppend( boolean append ) {
        this.append = append;
        return this;
    }

    public GitFetch setRefs( Collection<String> refs ) {
        this.refs = refs;
        return this;
    }

    public GitFetch setForce( boolean force ) {
        this.force = force;
        return this;
    }

    private String getRemote() {
        return remote;
    }

    private Collection<BranchName> getRefSpecs() {
        return refSpecs;
    }

    private boolean isAppend() {
        return append;
    }

    private Collection<String> getRefs() {
        return refs;
    }

}
