package org.tmatesoft.svn.core.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

/** The stand-in session commits through JavaHL to a repository made by svnadmin, and reads the commit back. */
class SVNRepositoryCommitTest {

    @TempDir
    Path tmp;

    @Test
    void commitsTwoFilesWithPropertiesAndReadsThemBack() throws Exception {
        File dir = tmp.resolve("repo").toFile();
        Process svnadmin = new ProcessBuilder("svnadmin", "create", dir.getAbsolutePath()).inheritIO().start();
        assertEquals(0, svnadmin.waitFor());
        FSRepositoryFactory.setup();
        SVNRepository repository = SVNRepositoryFactory.create(SVNURL.fromFile(dir));
        repository.setAuthenticationManager(new BasicAuthenticationManager("alice", ""));
        try {
            ISVNEditor editor = repository.getCommitEditor("two files", null, false, null, null);
            editor.openRoot(-1);
            addFile(editor, "a.txt", "alpha\n", "svn:eol-style", "native");
            addFile(editor, "b.bin", "beta", "custom:kind", "binary");
            editor.closeDir();
            SVNCommitInfo info = editor.closeEdit();
            assertEquals(1, info.getNewRevision());
            assertEquals(1, repository.getLatestRevision());

            List<SVNLogEntry> entries = new ArrayList<>();
            repository.log(new String[]{""}, 1, -1, true, false, 0, entries::add);
            assertEquals(1, entries.size());
            SVNLogEntry entry = entries.get(0);
            assertEquals("alice", entry.getAuthor());
            assertEquals("two files", entry.getMessage());
            Map<String, SVNLogEntryPath> changed = entry.getChangedPaths();
            assertEquals(2, changed.size());
            assertEquals('A', changed.get("/a.txt").getType());
            assertEquals('A', changed.get("/b.bin").getType());

            assertFile(repository, "a.txt", "alpha\n", "svn:eol-style", "native");
            assertFile(repository, "b.bin", "beta", "custom:kind", "binary");
        } finally {
            repository.closeSession();
        }
    }

    private static void addFile(ISVNEditor editor, String path, String text, String property, String value) throws Exception {
        editor.addFile(path, null, -1);
        editor.applyTextDelta(path, null);
        String checksum = new SVNDeltaGenerator().sendDelta(path, new ByteArrayInputStream(new byte[0]), 0,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), editor, true);
        editor.changeFileProperty(path, property, SVNPropertyValue.create(value));
        editor.closeFile(path, checksum);
    }

    private static void assertFile(SVNRepository repository, String path, String text, String property, String value) throws Exception {
        SVNProperties properties = new SVNProperties();
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        repository.getFile(path, -1, properties, contents);
        assertEquals(text, contents.toString(StandardCharsets.UTF_8));
        assertNotNull(properties.getSVNPropertyValue(property));
        assertEquals(value, properties.getStringValue(property));
    }
}
