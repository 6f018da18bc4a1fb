package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The repository daemon (SubGitDaemon, launched by the first fetch) stays up when idle if the
 * mirror's [daemon] idleTimeout says so, and polls Subversion every [svn] fetchInterval seconds, so
 * a later revision reaches Git with no command run. The fetch waits [daemon] launchTimeout for the
 * daemon to start.
 */
class RepositoryDaemonJobTest {

    @TempDir
    Path tmp;

    @Test
    void runningDaemonTranslatesNewRevisionByItself() throws Exception {
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile(), "daemon.idleTimeout", "infinity", "svn.fetchInterval", "1",
                "daemon.launchTimeout", "120", "core.logLevel", "FINEST")) {
            assertEquals(0, ProgramRun.cli(mirror.work, "fetch", mirror.git.getAbsolutePath()).exitCode);
            // launchTimeout is given in seconds and logged in milliseconds: 120 s shows up as
            // 120000.
            assertTrue(Files.readString(mirror.git.toPath().resolve("subgit/logs/subgit-fetch.0.log")).contains("launch timeout: 120000"));
            long pid = mirror.daemonPid();
            assertTrue(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false), "no daemon after fetch");

            mirror.svnAdd("c.txt", "sea\n", "add c.txt");

            // This gives up to 20 s, which is many 1-second fetch intervals, for the daemon to
            // bring the revision in.
            long deadline = System.currentTimeMillis() + 20_000;
            while (!mirror.masterMessages().get(0).equals("add c.txt") && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            assertEquals(List.of("add c.txt", "add a.txt", "layout"), mirror.masterMessages());
            // The same pid shows that the daemon that was already running did the work, not a
            // newly launched one.
            assertEquals(pid, mirror.daemonPid());
        }
    }
}
