package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The map job prints, for a mirror's layout, the Git side of a Subversion path and the other way round. */
class MapJobTest {

    @TempDir
    Path tmp;

    @Test
    void mapsSubversionPathToGitRefAndBack() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        File git = ProgramRun.configuredMirror(work, svnUrl);
        String gitPath = git.getAbsolutePath();

        ProgramRun toGit = ProgramRun.cli(work, "map", "branches/feature/src/b.txt", gitPath);
        assertEquals(0, toGit.exitCode, toGit.all());
        assertEquals(gitPath + "\nrefs/heads/feature\nsrc/b.txt\n", toGit.out.replace("\r", "").trim().concat("\n"));

        ProgramRun toSvn = ProgramRun.cli(work, "map", "refs/heads/master:a.txt", gitPath);
        assertEquals(0, toSvn.exitCode, toSvn.all());
        assertEquals(gitPath + "\n" + svnUrl + "\ntrunk/a.txt\n", toSvn.out.replace("\r", "").trim().concat("\n"));
    }
}
