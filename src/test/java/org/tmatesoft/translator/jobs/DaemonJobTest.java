package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The daemon job starts the shared background process of a directory (here one that configure
 * --shared-daemon made), lists the repositories registered there and stops the process again.
 */
class DaemonJobTest {

    @TempDir
    Path tmp;

    @Test
    void startsListsAndStopsSharedDaemon() throws Exception {
        File work = tmp.toFile();
        File shared = new File(work, "shared");
        // --shared-daemon makes the shared directory; the pid file lives there as
        // shared-daemon.pid.
        File git = ProgramRun.configuredMirror(work, ProgramRun.svnRepository(new File(work, "svn")), "--shared-daemon", shared.getAbsolutePath());
        File pidFile = new File(shared, "shared-daemon.pid");

        ProgramRun start = ProgramRun.cli(work, "daemon", "start", shared.getAbsolutePath());
        // Stopping in finally keeps a failed assertion from leaving the background process
        // running.
        try {
            assertEquals(0, start.exitCode, start.all());
            assertTrue(start.out.contains("STARTED"), start.all());
            assertTrue(pidFile.isFile(), "no pid file: " + start.all());

            // Registers the mirror by adding repositories.repository to the shared config; list
            // reads it back.
            ProgramRun.run(work, "git", "config", "-f", new File(shared, "config").getAbsolutePath(),
                    "--add", "repositories.repository", git.getAbsolutePath());
            ProgramRun list = ProgramRun.cli(work, "daemon", "list", shared.getAbsolutePath());
            assertEquals(0, list.exitCode, list.all());
            // One registered repository, so exactly one path is printed.
            assertEquals(git.getAbsolutePath(), list.out.trim());
        } finally {
            ProgramRun stop = ProgramRun.cli(work, "daemon", "stop", shared.getAbsolutePath());
            assertEquals(0, stop.exitCode, stop.all());
            assertTrue(stop.out.contains("SHUTDOWN SUCCESSFUL"), stop.all());
        }
        // Stopping removes the pid file.
        assertFalse(pidFile.exists(), "the shared daemon left its pid file");
    }

    @Test
    void sharedDaemonThatCannotStartExitsWithError() throws Exception {
        File work = tmp.toFile();
        // The main class runs directly so its own exit code is seen; the directory "missing" was
        // never made.
        ProgramRun run = ProgramRun.main("org.tmatesoft.translator.SubGitSharedDaemon", work,
                "--shared-daemon", new File(work, "missing").getAbsolutePath());
        assertNotEquals(0, run.exitCode, run.all());
    }
}
