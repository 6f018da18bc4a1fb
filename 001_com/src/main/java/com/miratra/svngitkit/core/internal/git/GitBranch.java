package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * "git update-index [--refresh]" (twin of 003 UpdateIndex, in the same slot of GitExecutor; see
 * GitLog for the names): refreshes the cached stat data, so files with only stat changes are not
 * reported by the clean checks that GitSvnAdapter.removeRepository runs after it.
 */
public class GitBranch extends GitNamedCommand {

    private boolean refresh;

    public GitBranch( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "update-index" );
    }

    /**
     * Toggles --refresh only; off by default.
     */
    public GitBranch setForce( boolean refresh ) {
        this.refresh = refresh;
        return this;
    }

    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        // Unset, the command runs as plain update-index with no options.
        if ( refresh ) {
            builder.add( "--refresh" );
        }
        return builder;
    }

}
