package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The fetch job translates a new Subversion revision into a Git commit on master (through the daemon it launches, whose log has the core library's lines). */
class FetchJobTest {

    @TempDir
    Path tmp;

    @Test
    void translatesNewRevisionIntoMaster() throws Exception {
        // The mirror is closed when the test ends, even after a failed assertion.
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile())) {
            mirror.svnAdd("b.txt", "bee\n", "add b.txt");

            ProgramRun fetch = ProgramRun.cli(mirror.work, "fetch", mirror.git.getAbsolutePath());

            assertEquals(0, fetch.exitCode, fetch.all());
            // "layout" and "add a.txt" came before, so the new revision is r3.
            assertTrue(fetch.out.contains("r3 => "), fetch.all());
            // Newest message first.
            assertEquals(List.of("add b.txt", "add a.txt", "layout"), mirror.masterMessages());
            // fetch runs through the daemon, so the core library's lines land in the daemon's log,
            // not in fetch's output.
            String daemonLog = Files.readString(mirror.git.toPath().resolve("subgit/logs/daemon.0.log"));
            assertTrue(daemonLog.contains("Processing log entry for r3"), "the core library's lines reach the daemon's log");
        }
    }

    @Test
    void triggerSvnPostReceiveRunsUserPostReceiveHookOnFetch() throws Exception {
        // The option makes fetch run user-post-receive once it has translated.
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile(), "svn.triggerSvnPostReceive", "true")) {
            Path log = tmp.resolve("hook.log");
            Path hook = mirror.git.toPath().resolve("hooks/user-post-receive");
            // The hook writes the variable, then its standard input, so the file shows the
            // revision and the "old new ref" line.
            Files.writeString(hook, "#!/bin/sh\n{ echo \"$SVN_LAST_FETCHED_REVISION\"; cat; } > '" + log + "'\n");
            assertTrue(hook.toFile().setExecutable(true));
            String before = ProgramRun.git(mirror.git, "rev-parse", "master").trim();
            mirror.svnAdd("b.txt", "bee\n", "add b.txt");

            ProgramRun fetch = ProgramRun.cli(mirror.work, "fetch", mirror.git.getAbsolutePath());

            assertEquals(0, fetch.exitCode, fetch.all());
            String after = ProgramRun.git(mirror.git, "rev-parse", "master").trim();
            // Revision 3, then master's tips before and after with the reference name.
            assertEquals("3\n" + before + " " + after + " refs/heads/master", Files.readString(log).trim());
        }
    }

    @Test
    void skippedFilesStayOutOfInstalledAndFetchedCommits() throws Exception {
        File work = tmp.toFile();
        File svn = new File(work, "svn");
        String svnUrl = ProgramRun.svnRepository(svn);
        // x.tmp is added before install and y.tmp after, so the skip rule is tested in both.
        ProgramRun.svnAdd(work, svnUrl, "x.tmp", "x\n", "add x.tmp");
        try (InstalledMirror mirror = new InstalledMirror(work, svn, svnUrl, ProgramRun.installedMirror(work, svnUrl, "svn.skip", ".*\\.tmp"))) {
            mirror.svnAdd("y.tmp", "y\n", "add y.tmp");
            mirror.svnAdd("b.txt", "bee\n", "add b.txt");

            ProgramRun fetch = ProgramRun.cli(work, "fetch", mirror.git.getAbsolutePath());

            assertEquals(0, fetch.exitCode, fetch.all());
            // Revisions that touch only skipped files still become commits.
            assertEquals(List.of("add b.txt", "add y.tmp", "add x.tmp", "add a.txt", "layout"), mirror.masterMessages());
            assertEquals(".gitattributes\na.txt\nb.txt\n", ProgramRun.git(mirror.git, "ls-tree", "--name-only", "refs/heads/master"));
            // No commit on any reference holds a .tmp file.
            assertFalse(ProgramRun.git(mirror.git, "log", "--all", "--name-only", "--format=").contains(".tmp"));
        }
    }
}
