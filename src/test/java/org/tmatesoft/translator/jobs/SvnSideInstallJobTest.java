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
 * The Subversion-side mode: configure and install run on the Subversion repository directory
 * itself. Install translates every revision into the Git repository it creates inside, then stops
 * at the licence check (no key is registered) and rolls its changes back (the Git repository and
 * the Subversion hooks), so the repository keeps taking commits as before.
 */
class SvnSideInstallJobTest {

    @TempDir
    Path tmp;

    @Test
    void translatesRevisionsThenStopsAtLicenceCheckAndRollsBack() throws Exception {
        File work = tmp.toFile();
        File svn = new File(work, "svn");
        String svnUrl = ProgramRun.svnRepository(svn);

        ProgramRun configure = ProgramRun.cli(work, "configure", svn.getAbsolutePath());
        assertEquals(0, configure.exitCode, configure.all());
        // Configure writes conf/subgit.conf into the Subversion repository itself.
        assertTrue(new File(svn, "conf/subgit.conf").isFile(), configure.all());
        // configure installs no hooks: commits are taken as before
        ProgramRun.run(work, "svn", "mkdir", "-q", "-m", "after configure", svnUrl + "/trunk/c");

        // Subversion holds r1 and r2 from setup plus r3 "after configure".
        ProgramRun install = ProgramRun.cli(work, "install", svn.getAbsolutePath());

        assertNotEquals(0, install.exitCode, install.all());
        // Translation reached r3, the newest revision, before the licence check stopped install.
        assertTrue(install.all().contains("r3 => "), install.all());
        assertTrue(install.all().contains("No registration key is registered for the repository"), install.all());
        assertTrue(install.all().contains("have been rolled back"), install.all());
        // The rollback removes both the Git repository inside and the pre-commit hook.
        assertFalse(new File(svn, ".git").exists(), install.all());
        assertFalse(new File(svn, "hooks/pre-commit").exists(), install.all());
        // r4 is still accepted after the rollback.
        ProgramRun.run(work, "svn", "mkdir", "-q", "-m", "after install", svnUrl + "/trunk/d");
    }
}
