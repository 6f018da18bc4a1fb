package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shutdown job stops the mirror's running daemon: the process ends and its pid file is gone. */
class ShutdownJobTest {

    @TempDir
    Path tmp;

    @Test
    void stopsRunningDaemon() throws Exception {
        // Without an idle timeout the daemon would stop by itself once the fetch is done.
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile(), "daemon.idleTimeout", "infinity")) {
            assertEquals(0, ProgramRun.cli(mirror.work, "fetch", mirror.git.getAbsolutePath()).exitCode);
            long pid = mirror.daemonPid();
            Optional<ProcessHandle> daemon = ProcessHandle.of(pid);
            // ProcessHandle.of is empty when no process has that pid.
            assertTrue(daemon.isPresent() && daemon.get().isAlive(), "no daemon runs after fetch, pid " + pid);

            ProgramRun shutdown = ProgramRun.cli(mirror.work, "shutdown", mirror.git.getAbsolutePath());

            assertEquals(0, shutdown.exitCode, shutdown.all());
            assertTrue(shutdown.out.contains("SHUTDOWN SUCCESSFUL"), shutdown.all());
            // Shutdown can return before the process ends, so this waits up to 30 s; get throws
            // TimeoutException if the process is still alive.
            daemon.get().onExit().get(java.util.concurrent.TimeUnit.SECONDS.toMillis(30), java.util.concurrent.TimeUnit.MILLISECONDS);
            assertFalse(daemon.get().isAlive());
            // The pid file must be gone once the daemon has stopped.
            assertFalse(mirror.pidFile().exists());
        }
    }
}
