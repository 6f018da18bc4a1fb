/*
 * Builds arguments for git read-tree, putting the target ref's name after whatever options the
 * parent adds.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.GitRef;

import java.io.File;

public class GitReadTree extends GitNamedCommand {

    private GitRef target;

    public GitReadTree( GitExecutor git, File workingDirectory, GitRef target ) {
        super( git, workingDirectory, "read-tree" );
        this.target = target;
    }

    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        // The target is fixed at construction and read each time the command runs.
        return super.addCommandOptions( builder ).add( getTarget().getRefName() );
    }

    public GitRef getTarget() {
        return target;
    }

}
