/*
 * Builds arguments for git diff-index against one ref, with optional --cached, --quiet and
 * --ignore-submodules flags. The target is fixed at construction, and the flags are set through
 * chained setters and read back only while building.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.GitRef;

import java.io.File;

/**
 * diff-index command
 */
public class GitDiffIndex extends GitNamedCommand {

    private GitRef target;

    private boolean cached;

    private boolean quiet;

    private boolean ignoreSubmodules;

    public GitDiffIndex( GitExecutor git, File workingDirectory, GitRef target ) {
        super( git, workingDirectory, "diff-index" );
        this.target = target;
    }

    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        if ( isCached() ) {
            builder.add( "--cached" );
        }
        if ( isQuiet() ) {
            builder.add( "--quiet" );
        }
        if ( isIgnoreSubmodules() ) {
            builder.add( "--ignore-submodules" );
        }
        // The flags come first, then the ref, then "--", which ends the revisions so the ref is
        // not taken as a path; e.g. cached and quiet give "--cached --quiet <ref> --".
        builder.add( getTarget().getRefName() );
        builder.add( "--" );
        return builder;
    }

    public GitDiffIndex setCached( boolean cached ) {
        this.cached = cached;
        return this;
    }

    public GitRef getTarget() {
        return target;
    }

    private boolean isCached() {
        return cached;
    }

    private boolean isQuiet() {
        return quiet;
    }

    private boolean isIgnoreSubmodules() {
        return ignoreSubmodules;
    }

    public GitDiffIndex setQuiet( boolean quiet ) {
        this.quiet = quiet;
        return this;
    }

    public GitDiffIndex setIgnoreSubmodules( boolean ignoreSubmodules ) {
        this.ignoreSubmodules = ignoreSubmodules;
        return this;
    }

}
