package org.tmatesoft.translator.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The patch index apply-patch reads: the patched paths, their tree and the Git format check. */
class PatchIndexTest {

    /**
     * This is a Git-format patch with two entries: a changed file on trunk and a deleted file on a
     * branch.
     */
    private static final String GIT_PATCH = "Index: trunk/a.txt\n"
            + "===================================================================\n"
            + "diff --git a/trunk/a.txt b/trunk/a.txt\n"
            + "--- a/trunk/a.txt\t(revision 2)\n"
            + "+++ b/trunk/a.txt\t(working copy)\n"
            + "@@ -1 +1,2 @@\n"
            + " hi\n"
            + "+patched\n"
            + "Index: branches/f/old.txt\n"
            + "===================================================================\n"
            + "diff --git a/branches/f/old.txt b/branches/f/old.txt\n"
            + "deleted file mode 100644\n"
            + "--- a/branches/f/old.txt\t(revision 2)\n"
            + "+++ /dev/null\t(nonexistent)\n"
            + "@@ -1 +0,0 @@\n"
            + "-old\n";

    /**
     * This is the same trunk change without the "diff --git" line, so it does not count as Git
     * format.
     */
    private static final String PLAIN_PATCH = "Index: trunk/a.txt\n"
            + "===================================================================\n"
            + "--- trunk/a.txt\t(revision 2)\n"
            + "+++ trunk/a.txt\t(working copy)\n"
            + "@@ -1 +1,2 @@\n"
            + " hi\n"
            + "+patched\n";

    @TempDir
    Path tmp;

    private PatchIndex open(String text) throws Exception {
        // The file name comes from the text length, so patches of different lengths never share a
        // file.
        File file = tmp.resolve("p" + text.length() + ".diff").toFile();
        Files.writeString(file.toPath(), text);
        return PatchIndex.open(file);
    }

    @Test
    void indexesPatchedPathsAndHidesIgnoredOnesOnlyFromTheList() throws Exception {
        PatchIndex index = open(GIT_PATCH);
        // The index is closed in finally, so an assertion that fails does not leave it open.
        try {
            assertTrue(index.isAllGitFormat());
            assertEquals(Set.of("trunk/a.txt", "branches/f/old.txt"), new HashSet<>(index.getPaths()));
            assertNotNull(index.findNode("branches/f/old.txt"));
            // Folders above a patched path are nodes too, but a path absent from the patch is not.
            assertNotNull(index.findNode("trunk"));
            assertNull(index.findNode("trunk/b.txt"));

            // Ignoring a path only takes it out of getPaths; findNode still returns its node.
            index.addIgnoredPath("trunk/a.txt");
            assertEquals(Set.of("branches/f/old.txt"), new HashSet<>(index.getPaths()));
            assertNotNull(index.findNode("trunk/a.txt"));
        } finally {
            index.close();
        }
    }

    @Test
    void marksPlainDiffAsNotGitFormatAndRefusesMissingFile() throws Exception {
        PatchIndex index = open(PLAIN_PATCH);
        try {
            assertFalse(index.isAllGitFormat());
        } finally {
            index.close();
        }
        // A missing patch file is refused when the index is opened, not later.
        Exception e = assertThrows(Exception.class, () -> PatchIndex.open(tmp.resolve("none.diff").toFile()));
        assertTrue(e.getMessage().contains("doesn't exist or is not a file"), e.getMessage());
    }
}
