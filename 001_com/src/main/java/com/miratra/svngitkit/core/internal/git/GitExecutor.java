/*
 * Abstracts how git is invoked: subclasses implement execute, which runs an argument list in a
 * directory and returns its exit code and output, and createBuilder, which supplies the starting
 * arguments for each command. The final methods are factories that bind a new command object to
 * this executor; each call returns a fresh object that the caller configures and runs. Commands
 * built here call back into createBuilder and execute when they run.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.GitRef;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class GitExecutor {

    /**
     * Must not return null; GitCommandBase reads the exit code, stdout and stderr from the result
     * directly.
     */
    @NotNull
    public abstract ExecutionResult execute( File workingDirectory, List<String> args );

    /**
     * The returned arguments are the prefix that each command extends with its name and options,
     * so a new instance per call keeps one command's arguments out of the next.
     */
    @NotNull
    public abstract GitArgs createBuilder();

    /**
     * Creates a new factory on each call; the factory holds nothing but this executor.
     */
    public final GitCommandFactory getFactory() {
        return new GitCommandFactory( this );
    }

    /**
     * status has no subclass of its own and is built as a plain GitNamedCommand named "status".
     */
    public final GitNamedCommand status( File workingDirectory ) {
        return new GitNamedCommand( this, workingDirectory, "status" );
    }

    public final GitRebase rebase( File workingDirectory ) {
        return new GitRebase( this, workingDirectory );
    }

    public final GitReset reset( File workingDirectory, GitRef target ) {
        return new GitReset( this, workingDirectory, target );
    }

    public final GitReadTree readTree( File workingDirectory, GitRef target ) {
        return new GitReadTree( this, workingDirectory, target );
    }

    /**
     * The two checkout overloads set either a ref target or a branch name; GitCheckout uses the
     * target if both end up set.
     */
    public final GitCheckout checkout( File workingDirectory, GitRef target ) {
        return new GitCheckout( this, workingDirectory ).setTarget( target );
    }

    public final GitCheckout checkout( File workingDirectory, String branchName ) {
        return new GitCheckout( this, workingDirectory ).setBranchName( branchName );
    }

    public final GitClean clean( File workingDirectory ) {
        return new GitClean( this, workingDirectory );
    }

    public final GitDiffIndex diffIndex( File workingDirectory, GitRef target ) {
        return new GitDiffIndex( this, workingDirectory, target );
    }

    public final GitMerge merge( File workingDirectory ) {
        return new GitMerge( this, workingDirectory );
    }

    public final GitLog log( File workingDirectory ) {
        return new GitLog( this, workingDirectory );
    }

    public final GitLsTree lsTree( File workingDirectory ) {
        return new GitLsTree( this, workingDirectory );
    }

    public final GitShow show( File workingDirectory ) {
        return new GitShow( this, workingDirectory );
    }

    public final GitAdd add( File workingDirectory ) {
        return new GitAdd( this, workingDirectory );
    }

    public final GitUpdateRef updateRef( File workingDirectory ) {
        return new GitUpdateRef( this, workingDirectory );
    }

    public final GitFetch fetch( File workingDirectory ) {
        return new GitFetch( this, workingDirectory );
    }

    public final GitCommit commit( File workingDirectory ) {
        return new GitCommit( this, workingDirectory );
    }

    public final GitDiffTree diffTree( File workingDirectory ) {
        return new GitDiffTree( this, workingDirectory );
    }

    public final GitBranch branch( File workingDirectory ) {
        return new GitBranch( this, workingDirectory );
    }

    public final GitCommitTree commitTree( File workingDirectory ) {
        return new GitCommitTree( this, workingDirectory );
    }

    public final GitPush push( File workingDirectory ) {
        return new GitPush( this, workingDirectory );
    }

    public final GitTag tag( File workingDirectory ) {
        return new GitTag( this, workingDirectory );
    }

}
