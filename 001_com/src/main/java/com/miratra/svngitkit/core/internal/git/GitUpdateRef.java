/*
 * Builds arguments for git update-ref, passing the names of the added refs in insertion order
 * after the parent's options.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.GitRef;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class GitUpdateRef extends GitNamedCommand {

    /**
     * The list starts empty, and getRefs returns this same list, so callers can add to it directly
     * as well as through addRef.
     */
    private List<GitRef> refs = new LinkedList<>();

    public GitUpdateRef( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "update-ref" );
    }

    public GitUpdateRef addRef( GitRef ref ) {
        getRefs().add( ref );
        return this;
    }

    public List<GitRef> getRefs() {
        return refs;
    }

    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        GitArgs result = super.addCommandOptions( builder );
        for ( GitRef ref : getRefs() ) {
            result.add( ref.getRefName() );
        }
        return result;
    }

}
