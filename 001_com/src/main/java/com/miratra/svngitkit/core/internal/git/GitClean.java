package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * "git diff-files [--quiet] [--ignore-submodules]" (twin of 003 DiffFiles, in the same slot of
 * GitExecutor; see GitLog for the names): with --quiet it fails when the working tree has unstaged
 * changes, which GitSvnAdapter reports as such.
 */
public class GitClean extends GitNamedCommand {

    private boolean quiet;

    private boolean ignoreSubmodules;

    public GitClean( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "diff-files" );
    }

    /**
     * Toggles --quiet; off by default.
     */
    public GitClean setForce( boolean quiet ) {
        this.quiet = quiet;
        return this;
    }

    /**
     * Toggles --ignore-submodules; off by default.
     */
    public GitClean setDirectories( boolean ignoreSubmodules ) {
        this.ignoreSubmodules = ignoreSubmodules;
        return this;
    }

    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        // Order of options is fixed: --quiet first, then --ignore-submodules.
        if ( quiet ) {
            builder.add( "--quiet" );
        }
        if ( ignoreSubmodules ) {
            builder.add( "--ignore-submodules" );
        }
        return builder;
    }

}
