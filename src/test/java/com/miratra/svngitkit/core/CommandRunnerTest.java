package com.miratra.svngitkit.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A started command whose output is read by the caller. */
class CommandRunnerTest {

    @TempDir
    Path tmp;

    @Test
    void startedCommandIsReadWhileLargeInputIsWrittenAndStderrIsDrained() {
        File dir = tmp.toFile();
        CommandRunner.runIn(List.of("git", "init", "-q"), dir);
        ByteArrayOutputStream id = new ByteArrayOutputStream();
        CommandRunner.runWithInput(List.of("git", "hash-object", "-w", "--stdin"), null, null, dir,
                new ByteArrayInputStream("line\n".getBytes()), id, null);
        String sha = id.toString().trim();
        byte[] ids = (sha + "\n").repeat(10000).getBytes();

        byte[] batch = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            try (InputStream in = CommandRunner.start(List.of("git", "cat-file", "--batch"), null, new ByteArrayInputStream(ids), dir)) {
                return in.readAllBytes();
            }
        });
        assertEquals(10000 * (sha + " blob 5\nline\n\n").length(), batch.length);

        byte[] out = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            try (InputStream in = CommandRunner.start(List.of("sh", "-c", "head -c 200000 /dev/zero >&2; echo done"), null, null, dir)) {
                return in.readAllBytes();
            }
        });
        assertEquals("done\n", new String(out));
    }
}
