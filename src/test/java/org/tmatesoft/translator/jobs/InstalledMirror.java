package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * A Subversion repository and its Git mirror after the program's configure and install (install
 * ends at the licence check, the mirror is usable), for the sync jobs: fetch, push, the hooks, the
 * daemon and shutdown. close() stops the mirror's daemon with the shutdown job.
 */
final class InstalledMirror implements AutoCloseable {

    final File work;
    final File svn;
    final String svnUrl;
    final File git;

    private InstalledMirror(File work, File svn, String svnUrl, File git) {
        this.work = work;
        this.svn = svn;
        this.svnUrl = svnUrl;
        this.git = git;
    }

    /** config: keys and values set in the mirror's configuration before install, e.g. "svn.fetchInterval", "1". */
    static InstalledMirror create(File work, String... config) throws Exception {
        File svn = new File(work, "svn");
        String svnUrl = ProgramRun.svnRepository(svn);
        File git = ProgramRun.configuredMirror(work, svnUrl);
        for (int i = 0; i < config.length; i += 2) {
            ProgramRun.run(work, "git", "config", "-f", new File(git, "subgit/config").getAbsolutePath(), config[i], config[i + 1]);
        }
        ProgramRun install = ProgramRun.cli(work, "install", git.getAbsolutePath());
        assertTrue(new File(git, "hooks/pre-receive").isFile(), install.all());
        return new InstalledMirror(work, svn, svnUrl, git);
    }

    /** Commits a new file to trunk. */
    void svnAdd(String name, String content, String message) throws Exception {
        File file = new File(work, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        ProgramRun.run(work, "svn", "import", "-q", "-m", message, file.getAbsolutePath(), svnUrl + "/trunk/" + name);
    }

    /** svnlook's answer for the Subversion repository, e.g. ("youngest"), ("log", "-r", "3"). */
    String svnlook(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("svnlook"));
        command.add(args[0]);
        command.add(svn.getAbsolutePath());
        command.addAll(List.of(args).subList(1, args.length));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        process.getInputStream().transferTo(out);
        process.waitFor();
        return out.toString(StandardCharsets.UTF_8).trim();
    }

    /** A clone of the mirror with one new commit on master (by "gituser") adding name, not pushed yet. */
    File cloneWithCommit(String name, String message) throws Exception {
        File clone = new File(work, "clone");
        ProgramRun.run(work, "git", "clone", "-q", git.getAbsolutePath(), clone.getAbsolutePath());
        File file = new File(clone, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "from git\n".getBytes(StandardCharsets.UTF_8));
        ProgramRun.run(clone, "git", "add", name);
        ProgramRun.run(clone, "git", "-c", "user.name=gituser", "-c", "user.email=gituser@example.com", "commit", "-q", "-m", message);
        return clone;
    }

    List<String> masterMessages() throws Exception {
        List<String> messages = new ArrayList<>();
        try (Repository repository = new FileRepositoryBuilder().setGitDir(git).build();
             RevWalk walk = new RevWalk(repository)) {
            walk.markStart(walk.parseCommit(repository.resolve("refs/heads/master")));
            for (RevCommit commit : walk) {
                messages.add(commit.getFullMessage().trim());
            }
        }
        return messages;
    }

    File pidFile() {
        return new File(git, "subgit/daemon.pid");
    }

    /** The pid the daemon wrote into its pid file (first line), or -1 when there is none. */
    long daemonPid() throws Exception {
        File pidFile = pidFile();
        return pidFile.isFile() ? Long.parseLong(Files.readAllLines(pidFile.toPath()).get(0).trim()) : -1;
    }

    @Override
    public void close() throws Exception {
        ProgramRun.cli(work, "shutdown", git.getAbsolutePath());
    }
}
