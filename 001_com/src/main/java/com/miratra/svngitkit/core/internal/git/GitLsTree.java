package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * Commits: "git commit -q [-a] [--message &lt;message&gt;]" (twin of 003 Commit, in the same slot
 * of GitExecutor; see GitLog for the names). The argument is the message; the flag commits all
 * changed tracked files (-a), as after a squash merge.
 */
public class GitLsTree extends GitNamedCommand {

    private String message;

    private boolean all;

    public GitLsTree( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "commit" );
    }

    public GitLsTree addArgument( String message ) {
        this.message = message;
        return this;
    }

    public GitLsTree setFlag( boolean all ) {
        this.all = all;
        return this;
    }

    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        // -q always comes first; -a and the message follow only when set.
        builder.add( "-q" );
        if ( all ) {
            builder.add( "-a" );
        }
        // A null message leaves out --message entirely, while an empty one is still passed as an
        // empty argument.
        if ( message != null ) {
            builder.add( "--message" );
            builder.add( message );
        }
        return builder;
    }

}
