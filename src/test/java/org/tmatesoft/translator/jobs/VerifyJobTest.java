package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * verify walks the translated revisions of an installed mirror and checks that each one's commit,
 * named by the revision map and mapped back by refs/svn/map, continues its branch from the previous
 * revision's commit; a failed verification fails the command.
 */
class VerifyJobTest {

    @TempDir
    Path tmp;

    @Test
    void verifiesEveryTranslatedRevision() throws Exception {
        File work = tmp.toFile();
        // A fresh Subversion repository installs with two translated revisions, the count the
        // output must report.
        File git = ProgramRun.installedMirror(work, ProgramRun.svnRepository(new File(work, "svn")));

        ProgramRun verify = ProgramRun.cli(work, "verify", git.getAbsolutePath());

        assertEquals(0, verify.exitCode, verify.all());
        assertTrue(verify.out.contains("Verifying repository at '" + git.getAbsolutePath() + "'."), verify.all());
        assertTrue(verify.out.contains("Subversion revisions verified: 2"), verify.all());
        assertTrue(verify.out.contains("VERIFICATION SUCCESSFUL"), verify.all());
    }

    @Test
    void reportsRevisionWhoseCommitDoesNotContinueTheBranch() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        // This adds r3, so the revision map holds r2 and then r3 as its last entry.
        ProgramRun.svnAdd(work, svnUrl, "b.txt", "b\n", "add b.txt");
        File git = ProgramRun.installedMirror(work, svnUrl);
        // r3 of trunk now maps to a commit with the same tree but without r2's commit as parent.
        String orphan = ProgramRun.git(git, "commit-tree", "-m", "orphan", "refs/heads/master^{tree}").trim();
        File revMap = revMap(git);
        byte[] entries = Files.readAllBytes(revMap.toPath());
        // Entries of 4 bytes revision (big-endian) and 20 bytes commit id, by revision; r3 is last.
        assertEquals(3, ByteBuffer.wrap(entries, entries.length - 24, 4).getInt());
        // Only the 20-byte commit id of the last entry changes; its 4-byte revision, at length -
        // 24, stays 3.
        System.arraycopy(HexFormat.of().parseHex(orphan), 0, entries, entries.length - 20, 20);
        Files.write(revMap.toPath(), entries);

        ProgramRun verify = ProgramRun.cli(work, "verify", git.getAbsolutePath());

        assertEquals(1, verify.exitCode, verify.all());
        assertTrue(verify.all().contains("SVN revision 3 is missing in Git repository."), verify.all());
        // r2 still verifies, so a broken revision fails on its own and does not fail the revisions
        // before it.
        assertFalse(verify.all().contains("SVN revision 2 is missing"), verify.all());
        assertTrue(verify.all().contains("VERIFICATION FAILED"), verify.all());
    }

    @Test
    void reportsRevisionsWhoseMappingIsLost() throws Exception {
        File work = tmp.toFile();
        File git = ProgramRun.installedMirror(work, ProgramRun.svnRepository(new File(work, "svn")));
        // The map ref's id is kept so that it can be restored, which lets each of the two runs
        // lack exactly one source.
        String map = ProgramRun.git(git, "rev-parse", "refs/svn/map").trim();

        ProgramRun.git(git, "update-ref", "-d", "refs/svn/map");
        ProgramRun withoutNotes = ProgramRun.cli(work, "verify", git.getAbsolutePath());
        // The notes ref is restored before the revision map is deleted, so the second run misses
        // only the revision map.
        ProgramRun.git(git, "update-ref", "refs/svn/map", map);
        Files.delete(revMap(git).toPath());
        ProgramRun withoutRevMap = ProgramRun.cli(work, "verify", git.getAbsolutePath());

        for (ProgramRun verify : List.of(withoutNotes, withoutRevMap)) {
            assertEquals(1, verify.exitCode, verify.all());
            assertTrue(verify.all().contains("SVN revision 2 is missing in Git repository."), verify.all());
            assertTrue(verify.all().contains("VERIFICATION FAILED"), verify.all());
        }
    }

    private static File revMap(File git) {
        // Exactly one revision map file is expected for trunk, and it is found by its name prefix.
        File[] revMaps = new File(git, "svn/refs/svn/root/trunk").listFiles((dir, name) -> name.startsWith(".rev_map."));
        assertEquals(1, revMaps.length);
        return revMaps[0];
    }
}
