/*
 * Runs git as an external process through CommandRunner, with a configured environment and
 * application name. createBuilder starts each argument list with the executable, and execute
 * captures stdout and stderr into memory buffers.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.CommandRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ProcessGitExecutor extends GitExecutor {

    private final String executable;

    private Map<String, String> env;

    private String appName;

    public ProcessGitExecutor( String executable ) {
        // Defaults to an empty environment map and the application name "svngitkit".
        this( executable, Collections.emptyMap(), "svngitkit" );
    }

    public ProcessGitExecutor( String executable, Map<String, String> env, String appName ) {
        this.executable = executable;
        this.env = env;
        this.appName = appName;
    }

    @NotNull
    @Override
    public ExecutionResult execute( File workingDirectory, List<String> args ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int exitCode = CommandRunner.runWithEnv( args, getEnv(), getAppName(), workingDirectory, out, err );
        // The bytes are decoded with the platform default charset and trimmed, so leading and
        // trailing spaces and blank lines are dropped from both streams.
        String outString = new String( out.toByteArray() ).trim();
        String errString = new String( err.toByteArray() ).trim();
        return new ExecutionResult( exitCode, outString, errString );
    }

    @NotNull
    @Override
    public GitArgs createBuilder() {
        return GitArgs.of( executable );
    }

    public Map<String, String> getEnv() {
        return env;
    }

    public String getAppName() {
        return appName;
    }

}
