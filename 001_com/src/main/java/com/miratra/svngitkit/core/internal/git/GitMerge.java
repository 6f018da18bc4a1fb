/*
 * Builds arguments for a quiet git merge of one or more refs, with optional --squash and
 * --allow-unrelated-histories. Refs are collected through addRef and passed in the order added,
 * after the parent's options and the flags.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.GitRef;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class GitMerge extends GitNamedCommand {

    private List<GitRef> refs;

    private boolean squash;

    private boolean allowUnrelated;

    public GitMerge( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "merge" );
    }

    public GitMerge setSquash( boolean squash ) {
        this.squash = squash;
        return this;
    }

    public GitMerge setAllowUnrelated( boolean allowUnrelated ) {
        this.allowUnrelated = allowUnrelated;
        return this;
    }

    public GitMerge addRef( GitRef ref ) {
        getRefs().add( ref );
        return this;
    }

    public boolean isSquash() {
        return squash;
    }

    public boolean isAllowUnrelated() {
        return allowUnrelated;
    }

    /**
     * The list is created on first access, so addRef and getRefs both work without setup, and
     * callers may add to the returned list directly.
     */
    public List<GitRef> getRefs() {
        if ( refs == null ) {
            refs = new LinkedList<>();
        }
        return refs;
    }

    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        GitArgs result = super.addCommandOptions( builder );
        result.add( "-q" );
        if ( isSquash() ) {
            result.add( "--squash" );
        }
        if ( isAllowUnrelated() ) {
            result.add( "--allow-unrelated-histories" );
        }
        // With no refs added, no ref arguments are passed.
        for ( GitRef ref : getRefs() ) {
            result.add( ref.getRefName() );
        }
        return result;
    }

}
