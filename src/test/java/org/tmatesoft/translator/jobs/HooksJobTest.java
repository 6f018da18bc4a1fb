package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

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

            ProgramRun.run(clone, "git", "push", "-q", "origin", "master");

            assertEquals("3", mirror.svnlook("youngest"));
            assertEquals("pushed from git", mirror.svnlook("log", "-r", "3"));
            assertEquals("gituser", mirror.svnlook("author", "-r", "3"));
            assertEquals("A   trunk/docs/\nA   trunk/docs/g.txt", mirror.svnlook("changed", "-r", "3"));
            assertEquals("pushed from git", mirror.masterMessages().get(0));
        }
    }
}
