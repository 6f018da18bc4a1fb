package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Runs the program's start (SubGitCli.main) in its own JVM, as the user does, and keeps the exit
 * code and the printed output (the console streams are opened on the process's file descriptors,
 * so they can only be read from outside). Also makes the real repositories the jobs work on.
 */
public final class ProgramRun {

    /**
     * The program's exit code; nonzero when a job stops, e.g. at the licence check.
     */
    final int exitCode;
    public final String out;
    final String err;

    private ProgramRun(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    public String all() {
        return out + err;
    }

    public static ProgramRun cli(File workDir, String... args) throws Exception {
        return main("org.tmatesoft.translator.SubGitCli", workDir, args);
    }

    /** As cli, with these variables added to the program's environment. */
    static ProgramRun cli(Map<String, String> env, File workDir, String... args) throws Exception {
        return main("org.tmatesoft.translator.SubGitCli", env, workDir, args);
    }

    /** Runs another start of the program (a class with a main method) the same way. */
    public static ProgramRun main(String mainClass, File workDir, String... args) throws Exception {
        return main(mainClass, Map.of(), workDir, args);
    }

    private static ProgramRun main(String mainClass, Map<String, String> env, File workDir, String... args) throws Exception {
        // Under Maven Surefire the test class path is in surefire.test.class.path; java.class.path
        // is the fallback.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath, mainClass));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir);
        // Added on top of the inherited environment, not in place of it.
        builder.environment().putAll(env);
        Process process = builder.start();
        // Closing input means a program reading standard input sees end of stream instead of
        // waiting.
        process.getOutputStream().close();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Standard error is drained on its own thread while standard output is read here, so
        // neither pipe can fill and block the child.
        Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Returns when the program closes its output; the timeout below counts from then.
        copy(process.getInputStream(), out);
        if (!process.waitFor(180, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("the program did not finish: " + command);
        }
        // Joined so err holds all of the error output before it is converted.
        errReader.join();
        return new ProgramRun(process.exitValue(), out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    /** A Subversion repository with trunk/branches/tags and trunk/a.txt ("hi"), revision 2. */
    public static String svnRepository(File dir) throws Exception {
        run(dir.getParentFile(), "svnadmin", "create", dir.getAbsolutePath());
        String url = dir.toURI().toString().replaceFirst("^file:/+", "file:///").replaceAll("/$", "");
        // Revision 1; svnAdd below makes revision 2.
        run(dir.getParentFile(), "svn", "mkdir", "-q", "-m", "layout", url + "/trunk", url + "/branches", url + "/tags");
        svnAdd(dir.getParentFile(), url, "a.txt", "hi\n", "add a.txt");
        return url;
    }

    /** Commits a new file (made in workDir) to trunk. */
    static void svnAdd(File workDir, String svnUrl, String name, String content, String message) throws Exception {
        File file = new File(workDir, name);
        // name may include a directory, which must already exist below workDir.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        run(workDir, "svn", "import", "-q", "-m", message, file.getAbsolutePath(), svnUrl + "/trunk/" + name);
    }

    /** A Git mirror of the Subversion repository, configured by the program's configure job (with the options given). */
    public static File configuredMirror(File workDir, String svnUrl, String... options) throws Exception {
        // Always git.git in workDir, so only one mirror per workDir.
        File git = new File(workDir, "git.git");
        List<String> args = new ArrayList<>(List.of("configure", "--svn-url", svnUrl));
        args.addAll(Arrays.asList(options));
        args.add(git.getAbsolutePath());
        ProgramRun configure = cli(workDir, args.toArray(new String[0]));
        assertEquals(0, configure.exitCode, configure.all());
        return git;
    }

    /**
     * A configured mirror on which install has translated the history: install itself ends at the
     * licence check (no key is registered), after the translation, so only the translated refs and
     * the hooks are checked here. config: keys and values set in the mirror's configuration before
     * install, e.g. "svn.fetchInterval", "1".
     */
    static File installedMirror(File workDir, String svnUrl, String... config) throws Exception {
        File git = configuredMirror(workDir, svnUrl);
        // Keys and values in pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
        // key.
        for (int i = 0; i < config.length; i += 2) {
            // A key such as "svn.fetchInterval" is written as fetchInterval in the [svn] section
            // of the mirror's config file.
            run(workDir, "git", "config", "-f", new File(git, "subgit/config").getAbsolutePath(), config[i], config[i + 1]);
        }
        // Exit code not checked: install ends at the licence check.
        ProgramRun install = cli(workDir, "install", git.getAbsolutePath());
        assertTrue(new File(git, "hooks/pre-receive").isFile(), install.all());
        // rev-parse --verify -q exits 0 only when master exists, the proof that something was
        // translated.
        Process revParse = new ProcessBuilder("git", "--git-dir", git.getAbsolutePath(), "rev-parse", "--verify", "-q", "refs/heads/master")
                .redirectErrorStream(true).start();
        assertEquals(0, revParse.waitFor(), "install translated nothing: " + install.all());
        return git;
    }

    static String git(File gitDir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("git", "--git-dir", gitDir.getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        // Run in the parent of the Git directory so it never acts on a working tree.
        return run(gitDir.getParentFile(), command.toArray(new String[0]));
    }

    /** The messages of master's history, newest first, in a mirror that has its revision mapping notes. */
    static List<String> masterMessages(File git) throws Exception {
        List<String> messages = new ArrayList<>();
        try (Repository repository = new FileRepositoryBuilder().setGitDir(git).build();
             RevWalk walk = new RevWalk(repository)) {
            // Fails the test when the mapping notes ref is missing.
            assertNotNull(repository.exactRef("refs/svn/map"), "no revision mapping notes");
            // The walk starts at master's tip and follows every parent.
            walk.markStart(walk.parseCommit(repository.resolve("refs/heads/master")));
            for (RevCommit commit : walk) {
                messages.add(commit.getFullMessage().trim());
            }
        }
        return messages;
    }

    /** Runs a command that must succeed; its output (with its error output). */
    static String run(File dir, String... command) throws Exception {
        // Errors merged so one reader can drain everything without a pipe stalling the command.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(process.getInputStream(), out);
        // The failure message carries the command and its output.
        assertEquals(0, process.waitFor(), String.join(" ", command) + ": " + out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        // The stream is closed once drained.
        try (InputStream stream = in) {
            stream.transferTo(out);
        } catch (IOException e) {
            // Wrapped because the Runnable on the error-reading thread cannot throw IOException.
            throw new RuntimeException(e);
        }
    }
}
