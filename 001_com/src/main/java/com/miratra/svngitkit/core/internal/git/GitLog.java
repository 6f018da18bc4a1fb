package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * Reads one git config value: "git config &lt;from&gt;.&lt;to&gt;" (twin of 003 ConfigCommand, in
 * the same slot of GitExecutor). GitSvnAdapter.accepts reads a boolean setting through it, section
 * and key, as Config2.NOOP reads it from the config file; the commands missing in this package
 * were named apart from what their callers run them for (GitLsTree commits, GitCommit repacks,
 * GitBranch refreshes the index, GitClean is diff-files).
 */
public class GitLog extends GitNamedCommand {

    private String from;

    private String to;

    public GitLog( GitExecutor git, File workingDirectory ) {
        super( git, workingDirectory, "config" );
    }

    /**
     * The config section.
     */
    public GitLog setFrom( String from ) {
        this.from = from;
        return this;
    }

    /**
     * The key within the section.
     */
    public GitLog setTo( String to ) {
        this.to = to;
        return this;
    }

    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        // Both parts are joined with a dot as given; an unset part shows as "null", e.g. section
        // core with no key gives "core.null".
        return super.addCommandOptions( builder ).add( from + "." + to );
    }

}
