package org.tmatesoft.translator.jobs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A Subversion repository and its Git mirror after the program's configure and install (install
 * ends at the licence check, the mirror is usable), for the sync jobs: fetch, push, the hooks, the
 * daemon and shutdown. close() stops the mirror's daemon with the shutdown job.
 */
final class InstalledMirror implements AutoCloseable {

    /**
     * The working directory, which also holds the mirror's helper directories such as "clone".
     */
    final File work;
    final File svn;
    final String svnUrl;
    final File git;

    InstalledMirror(File work, File svn, String svnUrl, File git) {
        this.work = work;
        this.svn = svn;
        this.svnUrl = svnUrl;
        this.git = git;
    }

    /** config: keys and values set in the mirror's configuration before install (see ProgramRun.installedMirror). */
    static InstalledMirror create(File work, String... config) throws Exception {
        // Fixed names: svn here and git.git in configuredMirror, so one mirror per work directory.
        File svn = new File(work, "svn");
        String svnUrl = ProgramRun.svnRepository(svn);
        return new InstalledMirror(work, svn, svnUrl, ProgramRun.installedMirror(work, svnUrl, config));
    }

    /** Commits a new file to trunk. */
    void svnAdd(String name, String content, String message) throws Exception {
        ProgramRun.svnAdd(work, svnUrl, name, content, message);
    }

    /** svnlook's answer for the Subversion repository, e.g. ("youngest"), ("log", "-r", "3"). */
    String svnlook(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("svnlook"));
        // svnlook takes the subcommand before the repository path; the rest of args follows the
        // path. Empty args throw ArrayIndexOutOfBoundsException.
        command.add(args[0]);
        command.add(svn.getAbsolutePath());
        command.addAll(List.of(args).subList(1, args.length));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        process.getInputStream().transferTo(out);
        // The exit code is ignored, so an svnlook error comes back as the returned text.
        process.waitFor();
        return out.toString(StandardCharsets.UTF_8).trim();
    }

    /** A clone of the mirror with one new commit on master (by "gituser") adding name, not pushed yet. */
    File cloneWithCommit(String name, String message) throws Exception {
        // A fixed directory: a second clone in the same work directory fails, since git clone
        // refuses a non-empty target.
        File clone = new File(work, "clone");
        ProgramRun.run(work, "git", "clone", "-q", git.getAbsolutePath(), clone.getAbsolutePath());
        File file = new File(clone, name);
        // Nested names such as "docs/g.txt" need their parent directories.
        file.getParentFile().mkdirs();
        // The content is always "from git\n"; HooksJobTest reads it back from Subversion.
        Files.write(file.toPath(), "from git\n".getBytes(StandardCharsets.UTF_8));
        ProgramRun.run(clone, "git", "add", name);
        commit(clone, "-m", message);
        return clone;
    }

    /** git commit in a clone, as "gituser", with the options given. */
    static void commit(File clone, String... options) throws Exception {
        // Identity given with -c so commits never depend on the user's Git config; svnlook author
        // then reports "gituser".
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=gituser", "-c", "user.email=gituser@example.com", "commit", "-q"));
        command.addAll(List.of(options));
        ProgramRun.run(clone, command.toArray(new String[0]));
    }

    List<String> masterMessages() throws Exception {
        return ProgramRun.masterMessages(git);
    }

    File pidFile() {
        return new File(git, "subgit/daemon.pid");
    }

    /** The pid the daemon wrote into its pid file (first line), or -1 when there is none. */
    long daemonPid() throws Exception {
        File pidFile = pidFile();
        // A first line that is not a number throws NumberFormatException.
        return pidFile.isFile() ? Long.parseLong(Files.readAllLines(pidFile.toPath()).get(0).trim()) : -1;
    }

    @Override
    public void close() throws Exception {
        // Exit code not checked, so closing a mirror without a running daemon does not fail the
        // test.
        ProgramRun.cli(work, "shutdown", git.getAbsolutePath());
    }
}
