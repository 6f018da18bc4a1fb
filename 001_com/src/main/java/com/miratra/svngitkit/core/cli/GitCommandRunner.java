/*
 * Runs git subcommands for one repository directory, putting the configured executable first and
 * adding alternate object directories to the environment. run collects stdout into a byte array
 * through CommandRunner.runWithInput and throws a GitCommandException carrying stderr on a
 * non-zero exit. stream returns a live ProcessOutputStream through CommandRunner.start.
 * inDirectories derives a new runner with more alternates and leaves this one unchanged.
 */
package com.miratra.svngitkit.core.cli;

import com.miratra.svngitkit.core.CommandRunner;
import com.miratra.svngitkit.core.error.GitCommandException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitCommandRunner implements GitExecutor {

    public static final String ALTERNATES_VAR = "GIT_ALTERNATE_OBJECT_DIRECTORIES";
    public static final String INIT_COMMAND = "init";

    private final File dir;
    private final File[] alternates;
    private final String gitExecutable;

    /**
     * Alternates may be empty or null, and both mean that no GIT_ALTERNATE_OBJECT_DIRECTORIES
     * entry is added.
     */
    public GitCommandRunner(String gitExecutable, File dir, File ... alternates) {
        this.gitExecutable = gitExecutable;
        this.dir = dir;
        this.alternates = alternates;
    }

    @Override
    public GitExecutor inDirectories(File[] dirs) {
        // Existing alternates come first, then the new ones. A null or empty array returns this
        // same runner.
        if (dirs != null && dirs.length != 0) {
            if (alternates != null && alternates.length != 0) {
                File[] newAlternates = new File[alternates.length + dirs.length];
                System.arraycopy(alternates, 0, newAlternates, 0, alternates.length);
                System.arraycopy(dirs, 0, newAlternates, alternates.length, dirs.length);
                return new GitCommandRunner(gitExecutable, dir, newAlternates);
            } else {
                return new GitCommandRunner(gitExecutable, dir, dirs);
            }
        } else {
            return this;
        }
    }

    @NotNull
    @Override
    public byte [] run(@NotNull List<String> args, @Nullable Map<String, String> env, @Nullable InputStream standardInput) {
        // git runs with dir as its working directory, and startProcess rejects a missing
        // directory, so init has to create dir first.
        if (args.size() > 0 && args.get(0).equals(INIT_COMMAND)) {
            //On init we need to create explicitly
            FileUtil.ensureDirectoryExists(dir);
        }
        return runForBytes(withGitPrefix(args), dir, alternateEnv(env), standardInput);
    }

    @NotNull
    @Override
    public InputStream stream(@NotNull List<String> args, @Nullable Map<String, String> env, @Nullable InputStream standardInput) throws GitKitException2 {
        return CommandRunner.start(withGitPrefix(args), alternateEnv(env), standardInput, dir);
    }

    @SneakyThrows
    private static byte[] runForBytes(List<String> args, File dir, Map<String, String> alternateEnv, InputStream stdin) {
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        int exitCode = CommandRunner.runWithInput(args, alternateEnv, "", dir, stdin, stdout, stderr);
        if (exitCode != 0) {
            // The exception carries the exit code and the full stderr text; stdout is dropped.
            throw new GitCommandException(exitCode, stderr.toString());
        }
        FileUtil.closeQuietly(stdout);
        FileUtil.closeQuietly(stderr);
        return stdout.toByteArray();
    }

    private List<String> withGitPrefix(List<String> args) {
        List<String> res = new ArrayList<>(args.size() + 1);
        res.add(gitExecutable);
        res.addAll(args);
        return res;
    }

    private Map<String, String> alternateEnv(Map<String, String> env) {
        return mergeAlternates(env, alternates);
    }

    /**
     * Copies env and appends each alternate's absolute path to any existing
     * GIT_ALTERNATE_OBJECT_DIRECTORIES value, using the platform path separator. For example, on
     * Unix an existing "/a" with alternates [/b, /c] gives "/a:/b:/c". With no existing value, the
     * leading separator is deleted, giving "/b:/c". With no alternates, env is returned unchanged,
     * possibly null.
     */
    public static  Map<String, String> mergeAlternates(Map<String, String> env, File[] alternates) {
        if (alternates != null && alternates.length != 0) {
            Map<String, String> newEnv = new HashMap<>();
            String alternateOjectsProp = "";
            if (env != null) {
                newEnv.putAll(env);
                alternateOjectsProp = env.get(ALTERNATES_VAR);
                if (alternateOjectsProp == null) {
                    alternateOjectsProp = "";
                }
            }
            StringBuilder sb = new StringBuilder(alternateOjectsProp);
            for (File alternate : alternates) {
                sb.append(File.pathSeparator).append(alternate.getAbsolutePath());
            }
            if (alternateOjectsProp.length() == 0) {
                sb.deleteCharAt(0);
            }
            newEnv.put(ALTERNATES_VAR, sb.toString());
            return newEnv;
        } else {
            return env;
        }
    }

}
