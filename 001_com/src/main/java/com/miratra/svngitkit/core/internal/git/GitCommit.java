package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * Repacks the object store: "git repack [-a] [-d]" (twin of 003 Repack, in the same slot of
 * GitExecutor; see GitLog for the names). GitSvnAdapter.setOptions runs it where the 003 twin
 * repacks (DetachedFetchTask: everything into one pack, old packs deleted).
 */
public class GitCommit extends GitNamedCommand {

    private boolean all;

    private boolean deleteOld;

    public GitCommit( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "repack" );
    }

    /**
     * Whether to pass -a (all objects into one pack).
     */
    public GitCommit setAllowEmpty( boolean all ) {
        this.all = all;
        return this;
    }

    /**
     * Whether to pass -d (delete the packs made redundant).
     */
    public GitCommit setNoVerify( boolean deleteOld ) {
        this.deleteOld = deleteOld;
        return this;
    }

    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        // With neither flag set, repack runs with no options, so only loose objects are packed.
        if ( all ) {
            builder.add( "-a" );
        }
        // -d follows -a; with both set, the old packs give way to the one new pack.
        if ( deleteOld ) {
            builder.add( "-d" );
        }
        return builder;
    }

}
