package org.tmatesoft.translator.hook2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.translator.util.TranslatorException;

/** The subgit/format file: a number on its first line; format 0 is no file at all. */
class RepositoryFormatTest {

    @TempDir
    Path tmp;

    @Test
    void writesNumberLineAndZeroRemovesFile() throws Exception {
        File file = new File(tmp.toFile(), "subgit/format");
        // write creates the missing subgit directory.
        new RepositoryFormat(3).write(file);
        assertEquals("3\n", Files.readString(file.toPath()));
        // Formats compare by their number.
        assertEquals(new RepositoryFormat(3), RepositoryFormat.read(file));

        // Format 0 deletes the file instead of writing "0".
        new RepositoryFormat(0).write(file);
        assertFalse(file.exists());
        // A missing file reads as format 0.
        assertEquals(0, RepositoryFormat.read(file).getNumber());
    }

    @Test
    void readsFirstLineTrimmedAndRefusesOtherContent() throws Exception {
        File file = tmp.resolve("format").toFile();
        // Only the first line counts, with its spaces trimmed; later lines are ignored.
        Files.write(file.toPath(), " 2 \nignored\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(2, RepositoryFormat.read(file).getNumber());

        // A first line that is not a number is an error, not format 0.
        Files.write(file.toPath(), "two\n".getBytes(StandardCharsets.UTF_8));
        TranslatorException e = assertThrows(TranslatorException.class, () -> RepositoryFormat.read(file));
        assertTrue(e.getMessage().contains("should be a single number"), e.getMessage());
    }
}
