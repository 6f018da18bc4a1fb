package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The uninstall job stops keeping the mirror in sync (the active configuration goes); with
 * --purge it also removes the program's files and the Subversion refs, keeping the Git branches.
 */
class UninstallJobTest {

    @TempDir
    Path tmp;

    @Test
    void uninstallsThenPurgesTranslatedMirror() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        File git = ProgramRun.configuredMirror(work, svnUrl);
        ProgramRun.cli(work, "install", git.getAbsolutePath());
        // The later absence check on subgit/.run only means something if install really created
        // it.
        assertTrue(new File(git, "subgit/.run/config").isFile(), "install left no active configuration");

        // Uninstall without --purge removes the active configuration and the hook but keeps
        // subgit/config, so a purge can still follow.
        ProgramRun uninstall = ProgramRun.cli(work, "uninstall", git.getAbsolutePath());
        assertEquals(0, uninstall.exitCode, uninstall.all());
        assertTrue(uninstall.out.contains("no longer kept in sync"), uninstall.all());
        assertFalse(new File(git, "subgit/.run").exists());
        assertTrue(new File(git, "subgit/config").isFile());
        assertFalse(new File(git, "hooks/pre-receive").exists(), "uninstall left the program's Git hook");

        // Purge runs on the already-uninstalled mirror; it drops the subgit folder and the
        // refs/svn refs while the Git branches stay.
        ProgramRun purge = ProgramRun.cli(work, "uninstall", "--purge", git.getAbsolutePath());
        assertEquals(0, purge.exitCode, purge.all());
        assertFalse(new File(git, "subgit").exists());
        // The mirror folder itself is opened as the Git directory, since its hooks sit directly
        // under it.
        try (Repository repository = new FileRepositoryBuilder().setGitDir(git).build()) {
            assertNull(repository.exactRef("refs/svn/root/trunk"));
            assertNull(repository.exactRef("refs/svn/map"));
            assertNotNull(repository.exactRef("refs/heads/master"));
        }
    }
}
