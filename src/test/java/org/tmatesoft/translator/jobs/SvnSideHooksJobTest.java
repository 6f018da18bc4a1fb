package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.InvalidRegistrationException;

/**
 * The Subversion-side mirror's hooks. Install rolls its work back at the licence check, so the
 * hooks and the Git repository inside the Subversion repository are set up by install's own steps
 * up to that check, and its "installation in progress" report is removed as its rollback (or its
 * end) does. An svn commit then passes the pre-commit hook (served by the daemon) and the
 * post-commit hook brings the revision into the mirror's .git.
 */
class SvnSideHooksJobTest {

    @TempDir
    Path tmp;

    @Test
    void svnCommitPassesPreCommitHookAndPostCommitHookTranslatesIt() throws Exception {
        File work = tmp.toFile();
        File svn = new File(work, "svn");
        String svnUrl = ProgramRun.svnRepository(svn);
        ProgramRun.cli(work, "configure", svn.getAbsolutePath());
        Class.forName("org.tmatesoft.translator.SubGitCli"); // its static block sets up repository access, as the program start does
        assertThrows(InvalidRegistrationException.class, () -> RepositoryLocator.locateRepository(svn)
                .createConfigurator(Config2.forConfiguredAccess()).createSyncInstaller().execute());
        assertTrue(new File(svn, "subgit/error").delete());
        try {
            ProgramRun.run(work, "svn", "mkdir", "-q", "-m", "through the hooks", svnUrl + "/trunk/d");

            assertEquals("through the hooks", ProgramRun.git(new File(svn, ".git"), "log", "-1", "--format=%s", "master").trim());
            Process wrongCall = new ProcessBuilder(new File(svn, "hooks/pre-commit").getPath(), svn.getPath()).directory(work).redirectErrorStream(true).start();
            String usage = new String(wrongCall.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(1, wrongCall.waitFor(), usage);
            assertTrue(usage.contains("Invalid pre-commit hook arguments"), usage);
        } finally {
            ProgramRun.cli(work, "shutdown", svn.getAbsolutePath());
        }
    }
}
