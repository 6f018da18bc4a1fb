package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The register job reads the key file and ends at the licence check, which refuses every key in
 * this build, with the program's own message.
 */
class RegisterJobTest {

    @TempDir
    Path tmp;

    @Test
    void refusesTheKeyWithTheProgramsMessage() throws Exception {
        File work = tmp.toFile();
        File git = ProgramRun.configuredMirror(work, ProgramRun.svnRepository(new File(work, "svn")));
        File key = new File(work, "some.key");
        // The content does not matter, because the check refuses every key.
        Files.write(key.toPath(), "not a registration key\n".getBytes(StandardCharsets.UTF_8));

        ProgramRun register = ProgramRun.cli(work, "register", "--key", key.getAbsolutePath(), git.getAbsolutePath());

        // The exit code must be exactly 1, not just any failure code.
        assertEquals(1, register.exitCode, register.all());
        assertTrue(register.out.contains("REGISTRATION FAILED"), register.all());
        // The message quotes the key file by its absolute path.
        assertTrue(register.all().contains("Invalid registration key at '" + key.getAbsolutePath() + "'."), register.all());
    }
}
