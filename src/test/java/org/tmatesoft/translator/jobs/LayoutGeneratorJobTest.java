package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The layout generator's start scans a Subversion repository and prints the layout it finds. */
class LayoutGeneratorJobTest {

    @TempDir
    Path tmp;

    @Test
    void printsLayoutBelowRepositoryRoot() throws Exception {
        File work = tmp.toFile();
        // The project sits one level below the repository root, at /proj.
        String proj = ProgramRun.svnRepository(new File(work, "svn")) + "/proj";
        // --parents also creates proj; everything lands in revision 3.
        ProgramRun.run(work, "svn", "mkdir", "-q", "--parents", "-m", "layout", proj + "/trunk", proj + "/branches/b1", proj + "/tags");
        File git = new File(work, "git.git");
        // An empty bare repository as the generator's Git target.
        ProgramRun.run(work, "git", "init", "-q", "--bare", git.getAbsolutePath());

        // Arguments: the project URL, the Git repository and the trunk name.
        ProgramRun run = ProgramRun.main("org.tmatesoft.translator.layout.generator.LayoutGenerator", work, proj, git.getAbsolutePath(), "trunk");

        assertEquals(0, run.exitCode, run.all());
        // The leading "\n" makes each expected entry a whole line.
        assertTrue(run.out.contains("\ntrunk = trunk:refs/heads/master\n"), run.all());
        assertTrue(run.out.contains("\nbranches = branches/*:refs/heads/*\n"), run.all());
        // All revisions were committed by the same local user.
        assertTrue(run.out.contains("Authors Count: 1"), run.all());
    }
}
