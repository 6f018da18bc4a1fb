/*
 * Builds arguments for git rebase from optional upstream, onto and branch refs plus the
 * --preserve-merges, --abort and --root flags. Each setter returns this, so a call can be
 * configured in one chain before run.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.GitRef;

import java.io.File;

public class GitRebase extends GitNamedCommand {

    private GitRef upstream;

    private GitRef onto;

    private boolean preserveMerges;

    private boolean abort;

    private boolean root;

    private GitRef branch;

    public GitRebase( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "rebase" );
    }

    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        // Arguments come out in a fixed order, with flags and --onto first, then upstream, then
        // branch; e.g. onto A, upstream B and branch C give "--onto A B C", and root with branch C
        // gives "--root C".
        if ( preserveMerges ) {
            builder.add( "--preserve-merges" );
        }
        // --onto is added together with its ref name, so the two stay next to each other.
        if ( onto != null ) {
            builder.add( "--onto" );
            builder.add( onto.getRefName() );
        }
        if ( abort ) {
            builder.add( "--abort" );
        }
        if ( isRoot() ) {
            builder.add( "--root" );
        }
        if ( upstream != null ) {
            builder.add( upstream.getRefName() );
        }
        if ( getBranch() != null ) {
            builder.add( getBranch().getRefName() );
        }
        return builder;
    }

    public boolean isRoot() {
        return root;
    }

    public GitRebase setRoot( boolean root ) {
        this.root = root;
        return this;
    }

    public GitRebase setUpstream( GitRef upstream ) {
        this.upstream = upstream;
        return this;
    }

    public GitRebase setOnto( GitRef onto ) {
        this.onto = onto;
        return this;
    }

    public GitRebase setPreserveMerges( boolean preserveMerges ) {
        this.preserveMerges = preserveMerges;
        return this;
    }

    public GitRebase setAbort( boolean abort ) {
        this.abort = abort;
        return this;
    }

    public GitRebase setBranch( GitRef branch ) {
        this.branch = branch;
        return this;
    }

    public GitRef getBranch() {
        return branch;
    }

}
