package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configure job makes a bare Git repository whose subgit/config points at the Subversion repository. */
class ConfigureJobTest {

    @TempDir
    Path tmp;

    @Test
    void writesMirrorConfigurationForSubversionUrl() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        File git = new File(work, "git.git");

        // The Git directory does not exist yet; configure creates it.
        ProgramRun configure = ProgramRun.cli(work, "configure", "--svn-url", svnUrl, git.getAbsolutePath());

        assertEquals(0, configure.exitCode, configure.all());
        assertTrue(configure.out.contains("CONFIGURATION SUCCESSFUL"), configure.all());
        String config = new String(Files.readAllBytes(new File(git, "subgit/config").toPath()), StandardCharsets.UTF_8);
        assertTrue(config.contains("url = " + svnUrl), config);
        assertTrue(config.contains("trunk = trunk:refs/heads/master"), config);
        assertTrue(config.contains("branches = branches/*:refs/heads/*"), config);
        // HEAD directly inside git.git shows a bare repository there, not one in a .git
        // subdirectory.
        assertTrue(new File(git, "HEAD").isFile(), "no Git repository at " + git);
    }
}
