package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.translator.util.Version;

/** --version prints the program's version line and nothing else. */
class VersionJobTest {

    @TempDir
    Path tmp;

    @Test
    void printsTheVersion() throws Exception {
        ProgramRun version = ProgramRun.cli(tmp.toFile(), "--version");

        assertEquals(0, version.exitCode, version.all());
        // Trimming drops the line end, and equality with the whole output proves nothing else was
        // printed.
        assertEquals(Version.getInstance().describe(), version.out.trim());
    }
}
