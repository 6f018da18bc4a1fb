/*
 * Runs one git command through a GitExecutor and keeps its stdout, stderr and exit code for the
 * caller to read afterwards. Subclasses supply the command name and options. run clears the
 * previous result, builds the arguments as executor prefix, then command name, then options,
 * executes them, and stores the result through the handle methods. When asked, it turns a non-zero
 * exit code into an exception. The stored output is instance state that each run overwrites.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.error.GitCommandException;
import com.miratra.svngitkit.core.internal.Log;

import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

public abstract class GitCommandBase {

    private final GitExecutor git;

    private final File workingDirectory;

    private String out;

    private String err;

    private int exitCode;

    protected abstract String getCommandName();

    protected abstract GitArgs addCommandOptions( GitArgs builder );

    public GitCommandBase( GitExecutor git, File workingDirectory ) {
        this.git = git;
        this.workingDirectory = workingDirectory;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    protected GitExecutor getGit() {
        return git;
    }

    public String getOut() {
        return out;
    }

    public String getErr() {
        return err;
    }

    public int getExitCode() {
        return exitCode;
    }

    public int run() {
        return run( true );
    }

    /**
     * reset runs first, so if execute throws, the getters show empty output and exit code -1
     * rather than a previous run's values; with failIfExitCode false, a non-zero code is just
     * returned.
     */
    public int run( boolean failIfExitCode ) {
        reset();
        GitArgs commandBuilder = createCommandBuilder();
        return performCommand( workingDirectory, commandBuilder.getArgs(), failIfExitCode );
    }

    /**
     * Empty or null values are stored but not logged.
     */
    public void handleOut( String value ) {
        if ( value != null && value.length() > 0 ) {
            Log.getInstance().info( value );
        }
        out = value;
    }

    public void handleErr( String value ) {
        if ( value != null && value.length() > 0 ) {
            Log.getInstance().error( value );
        }
        err = value;
    }

    public void handleExitCode( int value ) {
        exitCode = value;
    }

    protected GitArgs createCommandBuilder() {
        GitArgs builder = git.createBuilder();
        builder.add( getCommandName() );
        return addCommandOptions( builder );
    }

    private void reset() {
        handleOut( "" );
        handleErr( "" );
        handleExitCode( -1 );
    }

    @SneakyThrows
    private int performCommand( File workingDirectory, List<String> args, boolean failIfExitCode ) {
        ExecutionResult result = git.execute( workingDirectory, args );
        int exitCode = result.getExitCode();
        String out = result.getOut();
        String err = result.getErr();

        handleOut( out );
        handleErr( err );
        handleExitCode( exitCode );

        if ( exitCode != 0 && failIfExitCode ) {
            // Only the last line of stderr goes into the message, e.g. "warning: a\nfatal: b" with
            // exit code 128 yields "Exit code 128: fatal: b".
            String trimmedErr = err.trim();
            int lastNL = trimmedErr.lastIndexOf( '\n' );
            String lastLine = lastNL == -1 ? trimmedErr : trimmedErr.substring( lastNL ).trim();
            throw new GitCommandException( exitCode, "Exit code " + exitCode + ": " + lastLine );
        }

        return exitCode;
    }
}
