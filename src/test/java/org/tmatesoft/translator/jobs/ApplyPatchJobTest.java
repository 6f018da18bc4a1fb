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
 * apply-patch applies a Git-format Subversion patch of trunk to the mirror's master and writes the
 * result as a new commit under the given reference; a reference that exists or that the layout
 * maps is refused, and so is a patch whose context does not match.
 */
class ApplyPatchJobTest {

    /** What "svn diff --git" prints for one line added to trunk/a.txt and the new file trunk/new.txt. */
    private static final String PATCH = "Index: trunk/a.txt\n"
            + "===================================================================\n"
            + "diff --git a/trunk/a.txt b/trunk/a.txt\n"
            + "--- a/trunk/a.txt\t(revision 2)\n"
            + "+++ b/trunk/a.txt\t(working copy)\n"
            + "@@ -1 +1,2 @@\n"
            + " hi\n"
            + "+patched\n"
            + "Index: trunk/new.txt\n"
            + "===================================================================\n"
            + "diff --git a/trunk/new.txt b/trunk/new.txt\n"
            + "new file mode 100644\n"
            + "--- a/trunk/new.txt\t(nonexistent)\n"
            + "+++ b/trunk/new.txt\t(working copy)\n"
            + "@@ -0,0 +1 @@\n"
            + "+new\n";

    @TempDir
    Path tmp;

    @Test
    void appliesTrunkPatchAsNewCommitOnMaster() throws Exception {
        File work = tmp.toFile();
        File git = ProgramRun.installedMirror(work, ProgramRun.svnRepository(new File(work, "svn")));
        File patch = new File(work, "a.diff");
        Files.write(patch.toPath(), PATCH.getBytes(StandardCharsets.UTF_8));

        // Paths in the patch carry the trunk/ prefix; the trunk-to-master mapping drops it, so
        // a.txt lands at the Git root.
        ProgramRun apply = ProgramRun.cli(work, "apply-patch", "--svn-patch", patch.getAbsolutePath(),
                "--ref", "refs/patches/p1", "-m", "patch message", "--author", "Pat <pat@x.org>", git.getAbsolutePath());

        // Exit code 0 means applied; the output names the new reference and its commit.
        assertEquals(0, apply.exitCode, apply.all());
        String commit = ProgramRun.git(git, "rev-parse", "refs/patches/p1").trim();
        assertTrue(apply.out.contains("Patch was successfully applied: refs/patches/p1=" + commit), apply.all());
        // The context line " hi" matched trunk's a.txt, and the added line follows it.
        assertEquals("hi\npatched\n", ProgramRun.git(git, "show", "refs/patches/p1:a.txt"));
        assertEquals("new\n", ProgramRun.git(git, "show", "refs/patches/p1:new.txt"));
        // The new commit's parent is master's tip, as "^" shows.
        assertEquals(ProgramRun.git(git, "rev-parse", "refs/heads/master"), ProgramRun.git(git, "rev-parse", "refs/patches/p1^"));
        // The -m message is stored with a trailing newline, as "%B" prints it.
        assertEquals("patch message\n", ProgramRun.git(git, "log", "-1", "--format=%B", "refs/patches/p1"));
        assertEquals("Pat <pat@x.org>\n", ProgramRun.git(git, "log", "-1", "--format=%an <%ae>", "refs/patches/p1"));
    }

    @Test
    void refusesReferencesTheMirrorOwns() throws Exception {
        File work = tmp.toFile();
        File git = ProgramRun.installedMirror(work, ProgramRun.svnRepository(new File(work, "svn")));
        File patch = new File(work, "a.diff");
        Files.write(patch.toPath(), PATCH.getBytes(StandardCharsets.UTF_8));

        // master already exists and is refused.
        ProgramRun existing = ProgramRun.cli(work, "apply-patch", "--svn-patch", patch.getAbsolutePath(), "--ref", "refs/heads/master", git.getAbsolutePath());
        assertEquals(1, existing.exitCode, existing.all());
        assertTrue(existing.all().contains("reference 'refs/heads/master' already exists in the repository."), existing.all());

        // refs/heads/topic does not exist yet but falls under the branches mapping, so it is
        // refused and never created.
        ProgramRun branch = ProgramRun.cli(work, "apply-patch", "--svn-patch", patch.getAbsolutePath(), "--ref", "refs/heads/topic", git.getAbsolutePath());
        assertEquals(1, branch.exitCode, branch.all());
        assertTrue(branch.all().contains("reference 'refs/heads/topic' may interfere"), branch.all());
        assertEquals("", ProgramRun.git(git, "for-each-ref", "refs/heads/topic"));
    }

    @Test
    void refusesPatchWhoseContextDoesNotMatch() throws Exception {
        File work = tmp.toFile();
        File git = ProgramRun.installedMirror(work, ProgramRun.svnRepository(new File(work, "svn")));
        File patch = new File(work, "a.diff");
        // The changed context no longer matches a.txt.
        Files.write(patch.toPath(), PATCH.replace(" hi\n", " other\n").getBytes(StandardCharsets.UTF_8));

        ProgramRun apply = ProgramRun.cli(work, "apply-patch", "--svn-patch", patch.getAbsolutePath(), "--ref", "refs/patches/p1", git.getAbsolutePath());

        assertEquals(1, apply.exitCode, apply.all());
        assertTrue(apply.all().contains("Patch was NOT applied because of conflicts."), apply.all());
        // On conflict nothing is written under refs/patches/.
        assertEquals("", ProgramRun.git(git, "for-each-ref", "refs/patches/"));
    }
}
