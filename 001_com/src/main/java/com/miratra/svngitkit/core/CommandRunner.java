/*
 * Launches external processes with a reduced environment and moves their standard streams through
 * pool threads. Every run* overload ends in runWithInput. That method builds the environment,
 * starts the process via startProcess and gives stdout and stderr to two StreamPump tasks that
 * share a semaphore. It then feeds stdin on the calling thread and waits for both pumps before
 * taking the exit code. start instead returns a ProcessOutputStream, so the caller reads stdout
 * itself while stderr is discarded and stdin is fed from a pool thread. All pump and feeder tasks
 * share one static daemon thread pool.
 */
package com.miratra.svngitkit.core;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class CommandRunner {
    /**
     * A cached pool creates threads on demand and reuses idle ones, so concurrent commands each
     * get their own pump threads. Daemon threads do not keep the JVM alive, so a pump blocked on a
     * pipe cannot hold up shutdown.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(@NotNull Runnable r) {
            Thread thread = Executors.defaultThreadFactory().newThread(r);
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Both streams are discarded and the process runs in the JVM's current directory, because
     * runWithInput replaces these nulls.
     */
    public static int run(List<String> command) {
        return runWithOutput(command, null, null, null);
    }

    public static int runIn(List<String> command, File workingDirectory) {
        return runWithEnv(command, null, null, workingDirectory, null, null);
    }

    public static int runWithOutput(List<String> command, File workingDirectory, OutputStream stdout, OutputStream stderr) {
        return runWithEnv(command, null, null, workingDirectory, stdout, stderr);
    }

    public static int runWithEnv(List<String> command, Map<String, String> environmentVariables, String logPrefix, File workingDirectory, OutputStream stdout, OutputStream stderr) {
        return runWithInput(command, environmentVariables, logPrefix, workingDirectory, null, stdout, stderr);
    }

    @SneakyThrows
    public static int runWithInput(List<String> command, Map<String, String> environmentVariables, String logPrefix, File workingDirectory, InputStream stdin, OutputStream stdout, OutputStream stderr) {
        // A non-null prefix is joined to the pump names with a dash; for example "clone" gives
        // "Command-stdout-clone". A null prefix leaves the plain names.
        if (logPrefix == null) {
            logPrefix = "";
        } else {
            logPrefix = "-" + logPrefix;
        }

        // Null sinks become SVNKit's discard stream, so each pump always has a target and the
        // child never blocks on an undrained pipe.
        if (stdout == null) {
            stdout = SVNFileUtil.DUMMY_OUT;
        }

        if (stderr == null) {
            stderr = SVNFileUtil.DUMMY_OUT;
        }

        // Caller variables are layered over the filtered JVM environment; see buildEnvironment.
        environmentVariables = buildEnvironment(environmentVariables);
        if (workingDirectory == null) {
            // An empty relative path made absolute is the JVM's current directory.
            workingDirectory = new File("").getAbsoluteFile();
        }

        Log.getLogger().debug("Executing " + command + "; environmentVariables=" + environmentVariables + ";workingDirectory=" + workingDirectory);

        Process process = startProcess(command, environmentVariables, workingDirectory);

        // The semaphore starts with zero permits, and each pump releases one when its copy ends,
        // whether it succeeds or fails.
        Semaphore semaphore = new Semaphore(0);
        StreamPump stdoutPump = new StreamPump("Command-stdout" + logPrefix, process.getInputStream(), stdout, semaphore);
        StreamPump stderrPump = new StreamPump("Command-stderr" + logPrefix, process.getErrorStream(), stderr, semaphore);

        // Both output streams are drained before stdin is written, so a child that writes a lot
        // while it reads input cannot block against the caller.
        executor.execute(stdoutPump);
        executor.execute(stderrPump);

        if (stdin != null) {
            OutputStream stdinStream = process.getOutputStream();
            // The copy blocks the caller until stdin is exhausted, and closing the child's stdin
            // then signals end of input.
            FileUtil.copyStream(stdin, stdinStream);
            FileUtil.closeQuietly((Closeable) stdin);
            FileUtil.closeQuietly(stdinStream);
        }

        int exitCode;
        try {
            // wait until both pumps have drained their streams
            semaphore.acquire(2);
            // The exit code is read only after both streams reach end of stream.
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            throw GitKitException2.wrap(e);
        } finally {
            // The pipes are closed and the process destroyed even when the wait is interrupted,
            // which releases the child's resources.
            stderrPump.closeInput();
            stdoutPump.closeInput();
            process.destroy();
        }

        // Pump failures surface only after cleanup. If both pumps failed, the stdout failure is
        // the one reported.
        stdoutPump.rethrowFailure();
        stderrPump.rethrowFailure();
        return exitCode;
    }

    /**
     * Unlike runWithInput, stderr is discarded and a null working directory is passed through
     * unchanged. stdin is written and closed on a pool thread, so the caller can read stdout
     * while the child still reads its input.
     */
    public static ProcessOutputStream start(List<String> command, Map<String, String> environmentVariables, @Nullable InputStream stdin, File workingDirectory) throws GitKitException2 {
        environmentVariables = buildEnvironment(environmentVariables);
        Process process = startProcess(command, environmentVariables, workingDirectory);
        // No semaphore is passed because nothing waits on this pump. Its output is discarded only
        // so that the child cannot block on a full stderr pipe.
        executor.execute(new StreamPump("Command-stderr", process.getErrorStream(), SVNFileUtil.DUMMY_OUT, null));

        if (stdin != null) {
            OutputStream stdinStream = process.getOutputStream();
            executor.execute(() -> {
                try {
                    FileUtil.copyStream(stdin, stdinStream);
                } finally {
                    FileUtil.closeQuietly((Closeable) stdin);
                    FileUtil.closeQuietly(stdinStream);
                }
            });
        }

        // The returned stream owns the process: reading to the end checks the exit code, and close
        // waits for the process or destroys it.
        return new ProcessOutputStream(process.getInputStream(), process);
    }

    private static Process startProcess(@NotNull List<String> command, @NotNull Map<String, String> environmentVariables, @NotNull File workingDirectory) throws GitKitException2 {
        // Only an absolute executable path is checked up front; a bare name such as "git" is left
        // to ProcessBuilder to resolve.
        File executable = new File(command.get(0));
        if (executable.isAbsolute() && !executable.isFile()) {
            throw new GitKitException2("The executable '" + executable.getAbsolutePath() + "' does not exist.");
        }

        if (workingDirectory != null && !workingDirectory.isDirectory()) {
            throw new GitKitException2("The working directory '" + workingDirectory.getAbsolutePath() + "' does not exist.");
        }

        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(workingDirectory);

        // Inherited variables are removed, so the child sees exactly the entries of the given map.
        builder.environment().clear();

        if (environmentVariables != null) {
            for (String key : environmentVariables.keySet()) {
                String value = environmentVariables.get(key);
                // Entries with a null key or value are skipped, because the ProcessBuilder
                // environment map rejects nulls.
                if (key == null || value == null) continue;
                builder.environment().put(key, value);
            }
        }

        try {
            return builder.start();
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * Keeps only HOME, USER and variables whose names start with XDG_ from the JVM environment,
     * then overlays the caller's map so that caller entries win. For example, HOME=/h, PATH=/bin
     * and XDG_CONFIG_HOME=/c with caller {PATH=/x} give HOME=/h, XDG_CONFIG_HOME=/c and PATH=/x.
     */
    private static Map<String, String> buildEnvironment(Map<String, String> environmentVariables) {
        Map<String, String> globalEnvironment = System.getenv();

        Map<String, String> tempMap = new HashMap<>();
        for (String key : globalEnvironment.keySet()) {
            if ("HOME".equals(key)) {
                tempMap.put(key, globalEnvironment.get(key));
            } else if ("USER".equals(key)) {
                tempMap.put(key, globalEnvironment.get(key));
            } else if ((key == null) || !key.startsWith("XDG_")) {
                // keep environment vars clean
            } else {
                tempMap.put(key, globalEnvironment.get(key));
            }
        }

        if (environmentVariables != null) {
            tempMap.putAll(environmentVariables);
        }

        return tempMap;
    }

    /**
     * Unlike the other entry points, this uses the full inherited environment and the default
     * working directory, and leaves all streams to the caller.
     */
    public static Process exec(String[] cmdArray) throws GitKitException2 {
        try {
            return Runtime.getRuntime().exec(cmdArray);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

}
