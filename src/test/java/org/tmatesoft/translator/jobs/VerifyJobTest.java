package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * verify walks the translated revisions of an installed mirror and checks that each one's commit
 * continues its branch from the previous revision's commit.
 */
class VerifyJobTest {

    @TempDir
    Path tmp;

    @Test
    void verifiesEveryTranslatedRevision() throws Exception {
        File work = tmp.toFile();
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
        File git = ProgramRun.installedMirror(work, ProgramRun.svnRepository(new File(work, "svn")));
        // r2 of trunk now maps to a commit with the same tree but without r1's commit as parent.
        String orphan = ProgramRun.git(git, "commit-tree", "-m", "orphan", "refs/heads/master^{tree}").trim();
        File[] revMaps = new File(git, "svn/refs/svn/root/trunk").listFiles((dir, name) -> name.startsWith(".rev_map."));
        assertEquals(1, revMaps.length);
        byte[] revMap = Files.readAllBytes(revMaps[0].toPath());
        // Entries of 4 bytes revision (big-endian) and 20 bytes commit id, by revision; r2 is last.
        assertEquals(2, ByteBuffer.wrap(revMap, revMap.length - 24, 4).getInt());
        System.arraycopy(HexFormat.of().parseHex(orphan), 0, revMap, revMap.length - 20, 20);
        Files.write(revMaps[0].toPath(), revMap);

        ProgramRun verify = ProgramRun.cli(work, "verify", git.getAbsolutePath());

        assertTrue(verify.all().contains("SVN revision 2 is missing in Git repository."), verify.all());
        assertTrue(verify.all().contains("VERIFICATION FAILED"), verify.all());
    }
}
