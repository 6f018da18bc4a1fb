package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile())) {
            mirror.svnAdd("b.txt", "bee\n", "add b.txt");

            ProgramRun fetch = ProgramRun.cli(mirror.work, "fetch", mirror.git.getAbsolutePath());

            assertEquals(0, fetch.exitCode, fetch.all());
            assertTrue(fetch.out.contains("r3 => "), fetch.all());
            assertEquals(List.of("add b.txt", "add a.txt", "layout"), mirror.masterMessages());
            String daemonLog = Files.readString(mirror.git.toPath().resolve("subgit/logs/daemon.0.log"));
            assertTrue(daemonLog.contains("Processing log entry for r3"), "the core library's lines reach the daemon's log");
        }
    }
}
