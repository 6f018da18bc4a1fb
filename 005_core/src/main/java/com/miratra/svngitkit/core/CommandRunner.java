package com.miratra.svngitkit.core;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.CoreUtils;
import com.miratra.svngitkit.core.internal.StreamUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

/**
 * A utility to run a command in a new process.
 */
public class CommandRunner {
    /**
     * The cached pool reuses idle pumper threads across calls and grows without bound when many
     * commands run at once.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new CommandThreadFactory());

    /**
     * Executes a command.
     *
     * @param command the command specification
     * @return the exit code of the command
     */
    public static int run(List<String> command) {
        return run(command, (File) null, null, null);
    }

    /**
     * Executes a command.
     *
     * @param command          the command specification
     * @param workingDirectory the initial working directory
     * @return the exit code of the command
     */
    public static int run(List<String> command, File workingDirectory) {
        return run(command, null, null, workingDirectory, null, null);
    }

    /**
     * Executes a command.
     *
     * @param command the command specification
     * @param stdout  the standard output of the command
     * @param stderr  the error output of the command
     * @return the exit code of the command
     */
    public static int run(List<String> command, File workingDirectory, OutputStream stdout, OutputStream stderr) {
        return run(command, null, null, workingDirectory, stdout, stderr);
    }

    /**
     * Executes a command.
     *
     * @param command              the command specification
     * @param environmentVariables the environment variables set for the command
     * @param workingDirectory     the initial working directory
     * @param stdout               the standard output of the command
     * @param stderr               the error output of the command
     * @return the exit code of the command
     */
    public static int run(List<String> command,
                          Map<String, String> environmentVariables,
                          String taskName,
                          File workingDirectory,
                          OutputStream stdout,
                          OutputStream stderr) {
        return run(command, environmentVariables, taskName, workingDirectory, null, stdout, stderr);
    }

    /**
     * Executes a command.
     *
     * @param command              the command specification
     * @param environmentVariables the environment variables set for the command
     * @param workingDirectory     the initial working directory
     * @param stdout               the standard output of the command
     * @param stderr               the error output of the command
     * @return the exit code of the command
     */
    @SneakyThrows
    public static int run(List<String> command,
                          Map<String, String> environmentVariables,
                          String taskName,
                          File workingDirectory,
                          InputStream stdin,
                          OutputStream stdout,
                          OutputStream stderr) {
        // An absent task name adds nothing to the pumper thread names, so they read
        // "Command-stdout" and "Command-stderr".
        final String taskSuffix = taskName == null ? "" : "-" + taskName;
        // Output of the process is always drained, even when the caller does not want it, so the
        // child cannot block on a full pipe.
        if (stdout == null) {
            stdout = SVNFileUtil.DUMMY_OUT;
        }
        if (stderr == null) {
            stderr = SVNFileUtil.DUMMY_OUT;
        }

        if (environmentVariables == null) {
            environmentVariables = Collections.emptyMap();
        }

        // With no working directory given, the process runs in the current directory of this JVM.
        if (workingDirectory == null) {
            workingDirectory = new File("").getAbsoluteFile();
        }

        CoreUtils.logger().trace("Executing " + command + "; environmentVariables=" + environmentVariables + ";workingDirectory=" + workingDirectory);

        // Fails before any thread starts if an absolute executable path is not a file or the
        // working directory does not exist.
        final Process process = startProcess(command, environmentVariables, workingDirectory);
        final Semaphore semaphore = new Semaphore(0);
        final StreamPumper stdOutPumper = new StreamPumper("Command-stdout" + taskSuffix, process.getInputStream(), stdout, semaphore);
        final StreamPumper stdErrPumper = new StreamPumper("Command-stderr" + taskSuffix, process.getErrorStream(), stderr, semaphore);

        // Both pumpers are started before stdin is written, so a process that writes while it
        // reads cannot deadlock on full output pipes.
        executor.execute(stdOutPumper);
        executor.execute(stdErrPumper);

        if (stdin != null) {
            final OutputStream processStdin = process.getOutputStream();

            // Stdin is copied fully and then closed on both sides; the closed pipe tells the
            // process that input has ended.
            StreamUtil.copy(stdin, processStdin);
            StreamUtil.close((Closeable) stdin);
            StreamUtil.close(processStdin);
        }

        int exitCode;
        try {
            // Each pumper releases one permit, so this waits until both output streams have been
            // drained before taking the exit code.
            semaphore.acquire(2);
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            throw GitKitException2.wrap(e);
        } finally {
            // Runs on interrupt as well, so the pumpers and the process never outlive this call.
            stdErrPumper.interrupt();
            stdOutPumper.interrupt();

            process.destroy();
        }

        // A copy failure in a pumper surfaces here, after cleanup, and takes precedence over the
        // exit code.
        stdOutPumper.checkFailure();
        stdErrPumper.checkFailure();

        return exitCode;
    }

    /**
     * Executes a command and returns its standard output.
     *
     * @param command              the command specification
     * @param environmentVariables the environment variables set for the command
     * @param stdin                the standard input of the command
     * @param workingDirectory     the initial working directory
     * @return the standard output of the command
     */
    public static ProcessOutput start(List<String> command, Map<String, String> environmentVariables, @Nullable InputStream stdin, File workingDirectory) throws GitKitException2 {
        // Unlike run, nulls are not replaced here, and stderr is drained and discarded, so a
        // process that writes a lot of error output cannot block.
        final Process process = startProcess(command, environmentVariables, workingDirectory);
        executor.execute(new StreamPumper("Command-stderr", process.getErrorStream(), SVNFileUtil.DUMMY_OUT, new Semaphore(0)));

        if (stdin != null) {
            final OutputStream processStdin = process.getOutputStream();

            // Written on a pool thread, so the caller can read the output while the process
            // still reads its input.
            executor.execute(() -> {
                try {
                    StreamUtil.copy(stdin, processStdin);
                } finally {
                    StreamUtil.close((Closeable) stdin);
                    StreamUtil.close(processStdin);
                }
            });
        }

        // The caller owns the returned output and must read it for the process to finish.
        return new ProcessOutput(process.getInputStream(), process);
    }

    private static Process startProcess(
        final @NotNull List<String> command,
        final @NotNull Map<String, String> environmentVariables,
        final @NotNull File workingDirectory) throws GitKitException2 {

        // A non-empty command is required; relative executable names are left to the system path
        // lookup.
        final File executableFile = new File(command.get(0));

        if (executableFile.isAbsolute() && !executableFile.isFile()) {
            throw new GitKitException2("The executable '" + executableFile.getAbsolutePath() + "' does not exist.");
        }

        // A null directory passes this check and makes the process inherit the current directory.
        if (workingDirectory != null && !workingDirectory.isDirectory()) {
            throw new GitKitException2("The working directory '" + workingDirectory.getAbsolutePath() + "' does not exist.");
        }

        final ProcessBuilder processBuilder = new ProcessBuilder(command);

        processBuilder.directory(workingDirectory);

        // Given variables are added to the inherited environment and override same-named entries;
        // none are removed.
        if (environmentVariables != null) {
            for (final String key : environmentVariables.keySet()) {
                processBuilder.environment().put(key, environmentVariables.get(key));
            }
        }

        try {
            return processBuilder.start();
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }

    }

    /**
     * Starts the process without redirecting its streams; the caller must drain them and wait for
     * it.
     */
    public static Process exec(String[] args) throws GitKitException2 {
        try {
            return Runtime.getRuntime().exec(args);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }
}
