/*
 * Hands out command objects bound to one GitExecutor for init, version, clone, config and the
 * custom subcommands dcommit, gc and create-ignore. Each method returns a fresh command that has
 * not run yet, so the caller configures it and then calls run.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;

public class GitCommandFactory {

    private GitExecutor git;

    public GitCommandFactory( GitExecutor git ) {
        this.git = git;
    }

    public GitExecutor getGit() {
        return git;
    }

    public GitInit init( File workingDirectory, RepositoryLocation location ) {
        return new GitInit( getGit(), workingDirectory, location );
    }

    public GitVersion version( File workingDirectory ) {
        return new GitVersion( getGit(), workingDirectory );
    }

    public GitClone clone( File workingDirectory, RepositoryLocation location ) {
        return new GitClone( getGit(), workingDirectory, location );
    }

    /**
     * dcommit, gc and create-ignore have no class of their own; they differ only in the name
     * passed to GitCustomCommand.
     */
    public GitCustomCommand dcommit( File workingDirectory ) {
        return new GitCustomCommand( getGit(), workingDirectory, "dcommit" );
    }

    public GitCustomCommand gc( File workingDirectory ) {
        return new GitCustomCommand( getGit(), workingDirectory, "gc" );
    }

    public GitConfig config( File workingDirectory, String key ) {
        return new GitConfig( getGit(), workingDirectory, key );
    }

    public GitCommandBase createIgnore( File workingDirectory ) {
        return new GitCustomCommand( getGit(), workingDirectory, "create-ignore" );
    }

}
