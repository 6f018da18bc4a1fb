package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installed Git hooks: a git push into the mirror runs pre-receive (SubGitHook), whose daemon
 * request commits the pushed commit to Subversion before Git accepts it; post-receive follows.
 */
class HooksJobTest {

    @TempDir
    Path tmp;

    @Test
    void gitPushIsCommittedToSubversion() throws Exception {
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile())) {
            File clone = mirror.cloneWithCommit("docs/g.txt", "pushed from git");

            // The push must succeed: pre-receive commits to Subversion before Git takes the ref.
            ProgramRun.run(clone, "git", "push", "-q", "origin", "master");

            // svnRepository leaves Subversion at revision 2, so the pushed commit becomes revision
            // 3.
            assertEquals("3", mirror.svnlook("youngest"));
            assertEquals("pushed from git", mirror.svnlook("log", "-r", "3"));
            assertEquals("gituser", mirror.svnlook("author", "-r", "3"));
            // master maps to trunk; the new parent directory is added along with the file.
            assertEquals("A   trunk/docs/\nA   trunk/docs/g.txt", mirror.svnlook("changed", "-r", "3"));
            assertEquals("pushed from git", mirror.masterMessages().get(0));
            String hookLog = Files.readString(new File(mirror.git, "subgit/logs/pre-receive-hook.0.log").toPath());
            assertTrue(hookLog.contains("Loading repository configuration"), "the core library's lines reach the hook's log");

            // A plain svn commit makes revision 4 under the local user, so the Git author must not
            // carry over to later revisions.
            ProgramRun.run(mirror.work, "svn", "mkdir", "-q", "-m", "by svn", mirror.svnUrl + "/trunk/s");
            assertEquals(System.getProperty("user.name"), mirror.svnlook("author", "-r", "4"), "the Git author stays with its own commit");
        }
    }

    @Test
    void branchDeletionReachesSubversionButNonFastForwardIsRefused() throws Exception {
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile())) {
            File clone = mirror.cloneWithCommit("g.txt", "on b1");
            ProgramRun.run(clone, "git", "push", "-q", "origin", "master:b1");
            // Pushing to a new ref b1 creates branches/b1 as revision 3.
            assertEquals("3", mirror.svnlook("youngest"));

            // Amending makes the next push to b1 non-fast-forward.
            InstalledMirror.commit(clone, "--amend", "-m", "rewritten");
            // With the default configuration the forced push is refused, and no revision is added.
            refusedPush(clone, "-q", "-f", "origin", "master:b1");
            assertEquals("3", mirror.svnlook("youngest"));

            // Pushing an empty source deletes b1, which removes branches/b1 in revision 4.
            ProgramRun.run(clone, "git", "push", "-q", "origin", ":b1");
            assertEquals("4", mirror.svnlook("youngest"));
            assertEquals("D   branches/b1/", mirror.svnlook("changed", "-r", "4"));
        }
    }

    @Test
    void forcePushIsRefusedWhenConfigDisallowsIt() throws Exception {
        // Branch replacement is allowed here, so the refusal can only come from svn.allowForcePush
        // being false.
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile(), "svn.allowBranchReplacement", "true", "svn.allowForcePush", "false")) {
            File clone = mirror.cloneWithCommit("g.txt", "on b1");
            ProgramRun.run(clone, "git", "push", "-q", "origin", "master:b1");
            assertEquals("3", mirror.svnlook("youngest"));

            InstalledMirror.commit(clone, "--amend", "-m", "rewritten");
            refusedPush(clone, "-q", "-f", "origin", "master:b1");
            assertEquals("3", mirror.svnlook("youngest"));
        }
    }

    @Test
    void forcePushReplacingBranchIsFetchedAgain() throws Exception {
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile(), "svn.allowBranchReplacement", "true")) {
            File clone = mirror.cloneWithCommit("g.txt", "on b1");
            ProgramRun.run(clone, "git", "push", "-q", "origin", "master:b1");
            InstalledMirror.commit(clone, "--amend", "-m", "rewritten");
            // With replacement allowed the forced push succeeds, and the replaced branch is
            // revision 4.
            ProgramRun.run(clone, "git", "push", "-q", "-f", "origin", "master:b1");
            assertEquals("4", mirror.svnlook("youngest"));

            // Re-running install fetches again; the replaced branch must not trip the "exists but
            // shouldn't" check, and b1 must equal the clone's rewritten HEAD.
            ProgramRun install = ProgramRun.cli(mirror.work, "install", mirror.git.getAbsolutePath());

            assertFalse(install.all().contains("exists but shouldn't"), install.all());
            assertEquals(ProgramRun.git(new File(clone, ".git"), "rev-parse", "HEAD"), ProgramRun.git(mirror.git, "rev-parse", "refs/heads/b1"));
        }
    }

    @Test
    void newBranchEditingExistingFilesLandsAndAnchoredPatternsStayAtItsRoot() throws Exception {
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile())) {
            File clone = mirror.cloneWithCommit("src/a.c", "src");
            ProgramRun.run(clone, "git", "push", "-q", "origin", "master");
            ProgramRun.run(clone, "git", "checkout", "-q", "-b", "b1");
            // "/build" is anchored to the branch root, "*.log" is not; only the unanchored pattern
            // is expected again on src.
            Files.write(new File(clone, ".gitignore").toPath(), "/build\n*.log\n".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(clone, "src/a.c").toPath(), "edited\n".getBytes(StandardCharsets.UTF_8));
            ProgramRun.run(clone, "git", "add", ".gitignore", "src/a.c");
            // a.txt comes from trunk (svnRepository), so its deletion on the branch shows as D.
            ProgramRun.run(clone, "git", "rm", "-q", "a.txt");
            InstalledMirror.commit(clone, "-m", "ignores, edit and delete");

            ProgramRun.run(clone, "git", "push", "-q", "origin", "b1");

            // Revision 3 is the master push; the new branch with all its edits is the single
            // revision 4.
            assertEquals("4", mirror.svnlook("youngest"));
            assertEquals("build\n*.log", mirror.svnlook("propget", "svn:ignore", "branches/b1"));
            assertEquals("*.log", mirror.svnlook("propget", "svn:ignore", "branches/b1/src"));
            String changed = mirror.svnlook("changed", "-r", "4");
            assertTrue(changed.contains("D   branches/b1/a.txt") && changed.contains("U   branches/b1/src/a.c"), changed);
            assertEquals("edited", mirror.svnlook("cat", "branches/b1/src/a.c"));
            // Trunk keeps the content cloneWithCommit always writes.
            assertEquals("from git", mirror.svnlook("cat", "trunk/src/a.c"));
        }
    }

    @Test
    void pushToRefsSvnIsRefusedNamingTheRef() throws Exception {
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile())) {
            File clone = mirror.cloneWithCommit("g.txt", "to refs/svn");

            // refs/svn is the program's own namespace (masterMessages expects refs/svn/map there);
            // a push into it is refused.
            String out = refusedPush(clone, "origin", "HEAD:refs/svn/foo");

            // Git prints hook output with a "remote: " prefix; the refused ref name follows a tab.
            assertTrue(out.contains("remote: \trefs/svn/foo"), out);
        }
    }

    /** git push in the clone with the arguments given, which the mirror must refuse; its output. */
    private static String refusedPush(File clone, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git", "push"));
        command.addAll(List.of(args));
        // Errors merged into the same stream so the hook's messages, which Git prints on standard
        // error, are in the returned text.
        Process push = new ProcessBuilder(command).directory(clone).redirectErrorStream(true).start();
        // Read to the end before waiting, so a full pipe cannot stall git.
        String out = new String(push.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertNotEquals(0, push.waitFor(), out);
        return out;
    }
}
