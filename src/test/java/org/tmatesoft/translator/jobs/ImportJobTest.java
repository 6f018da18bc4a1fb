package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The import job configures a new Git repository, translates the Subversion history, then stops at the licence check. */
class ImportJobTest {

    @TempDir
    Path tmp;

    @Test
    void importsSubversionHistoryIntoNewGitRepository() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        File git = new File(work, "imported.git");

        // The target directory does not exist yet; import creates and configures it.
        ProgramRun imported = ProgramRun.cli(work, "import", "--svn-url", svnUrl, git.getAbsolutePath());

        // Import fails at the licence check, but only after translating, so master already holds
        // both Subversion revisions (newest first).
        assertNotEquals(0, imported.exitCode, imported.all());
        assertTrue(imported.all().contains("No registration key is registered for the repository"), imported.all());
        assertEquals(List.of("add a.txt", "layout"), ProgramRun.masterMessages(git));
    }

    @Test
    void leavesExcludedPathOutOfTranslation() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        File src = new File(work, "src");
        Files.createDirectories(src.toPath());
        Files.write(new File(src, "s.txt").toPath(), "s\n".getBytes(StandardCharsets.UTF_8));
        // Revision 3 adds trunk/src/s.txt.
        ProgramRun.run(work, "svn", "import", "-q", "-m", "add src", src.getAbsolutePath(), svnUrl + "/trunk/src");
        File git = new File(work, "imported.git");

        // The exit code is not checked: import still ends at the licence check.
        ProgramRun imported = ProgramRun.cli(work, "import", "--svn-url", svnUrl, "--exclude-path", "src", git.getAbsolutePath());

        // src is missing from master's tree; .gitattributes comes from the translation itself.
        assertEquals(".gitattributes\na.txt\n", ProgramRun.git(git, "ls-tree", "-r", "--name-only", "refs/heads/master"), imported.all());
    }
}
