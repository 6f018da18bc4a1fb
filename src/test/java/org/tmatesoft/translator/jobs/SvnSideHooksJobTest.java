package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.InvalidRegistrationException;

/**
 * The Subversion-side mirror's hooks. Install rolls its work back at the licence check, so the
 * hooks and the Git repository inside the Subversion repository are set up by install's own steps
 * up to that check, and its "installation in progress" report is removed as its rollback (or its
 * end) does. An svn commit then passes the pre-commit hook (served by the daemon) and the
 * post-commit hook brings the revision into the mirror's .git; a git push into that .git is
 * committed to Subversion, its own post-commit hook neither waiting for it nor moving its refs.
 * Uninstall then gives the user's own post-commit hook back and leaves that .git taking plain pushes.
 */
class SvnSideHooksJobTest {

    @TempDir
    Path tmp;

    @Test
    @Timeout(value = 3, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a push that hangs fails
    void svnCommitsAndGitPushesPassThroughTheHooks() throws Exception {
        File work = tmp.toFile();
        File svn = new File(work, "svn");
        String svnUrl = ProgramRun.svnRepository(svn);
        File postCommit = new File(svn, "hooks/post-commit");
        // The user's own post-commit hook. Uninstall must give it back byte for byte, as checked
        // near the end.
        Files.write(postCommit.toPath(), "#!/bin/sh\nexit 0\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(postCommit.setExecutable(true));
        ProgramRun.cli(work, "configure", svn.getAbsolutePath());
        Class.forName("org.tmatesoft.translator.SubGitCli"); // its static block sets up repository access, as the program start does
        // Install throws at the licence check, after its earlier steps have already set up the
        // hooks and the .git.
        assertThrows(InvalidRegistrationException.class, () -> RepositoryLocator.locateRepository(svn)
                .createConfigurator(Config2.forConfiguredAccess()).createSyncInstaller().execute());
        // The delete must succeed, which proves install left its report behind.
        assertTrue(new File(svn, "subgit/error").delete());
        try {
            // This is r3; the pre-commit and post-commit hooks both run on it.
            ProgramRun.run(work, "svn", "mkdir", "-q", "-m", "through the hooks", svnUrl + "/trunk/d");

            assertEquals("through the hooks", ProgramRun.git(new File(svn, ".git"), "log", "-1", "--format=%s", "master").trim());
            // Called with only the repository path, the hook must exit with 1 and print its usage
            // message.
            Process wrongCall = new ProcessBuilder(new File(svn, "hooks/pre-commit").getPath(), svn.getPath()).directory(work).redirectErrorStream(true).start();
            String usage = new String(wrongCall.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(1, wrongCall.waitFor(), usage);
            assertTrue(usage.contains("Invalid pre-commit hook arguments"), usage);

            File dotGit = new File(svn, ".git");
            File clone = new File(work, "clone");
            ProgramRun.run(work, "git", "clone", "-q", dotGit.getAbsolutePath(), clone.getAbsolutePath());
            Files.write(new File(clone, "a.txt").toPath(), "from git\n".getBytes(StandardCharsets.UTF_8));
            InstalledMirror.commit(clone, "-a", "-m", "edit from git");
            // The master push becomes r4, a change to trunk/a.txt by gituser.
            ProgramRun.run(clone, "git", "push", "-q", "origin", "master");
            ProgramRun.run(clone, "git", "checkout", "-q", "-b", "topic");
            Files.write(new File(clone, "t.txt").toPath(), "topic\n".getBytes(StandardCharsets.UTF_8));
            ProgramRun.run(clone, "git", "add", "t.txt");
            InstalledMirror.commit(clone, "-m", "new branch");
            // The topic push becomes r5: a copy of trunk at r4, plus t.txt.
            ProgramRun.run(clone, "git", "push", "-q", "origin", "topic");

            assertEquals("gituser", ProgramRun.run(work, "svnlook", "author", svn.getAbsolutePath(), "-r", "4").trim());
            assertEquals("U   trunk/a.txt", ProgramRun.run(work, "svnlook", "changed", svn.getAbsolutePath(), "-r", "4").trim());
            assertEquals("A + branches/topic/\n    (from trunk/:r4)\nA   branches/topic/t.txt",
                    ProgramRun.run(work, "svnlook", "changed", "--copy-info", svn.getAbsolutePath(), "-r", "5").trim());
            // The .git refs match the clone's, so the post-commit hook for the pushed revisions
            // did not move them.
            assertEquals(ProgramRun.git(new File(clone, ".git"), "rev-parse", "master", "topic"), ProgramRun.git(dotGit, "rev-parse", "master", "topic"));
            // A Subversion commit after the pushes still reaches master.
            ProgramRun.run(work, "svn", "mkdir", "-q", "-m", "after the pushes", svnUrl + "/trunk/e");
            assertEquals("after the pushes", ProgramRun.git(dotGit, "log", "-1", "--format=%s", "master").trim());

            ProgramRun uninstall = ProgramRun.cli(work, "uninstall", svn.getAbsolutePath());
            assertEquals(0, uninstall.exitCode, uninstall.all());
            assertEquals("#!/bin/sh\nexit 0\n", Files.readString(postCommit.toPath()));
            ProgramRun.run(clone, "git", "push", "-q", "origin", "topic:refs/heads/after");
        } finally {
            // Stops the daemon that serves the hooks, even when an assertion fails.
            ProgramRun.cli(work, "shutdown", svn.getAbsolutePath());
        }
    }
}
