package org.tmatesoft.translator.undo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.translator.util.TranslatorException;

/** Rollback of what a job made: undone newest first, only what the log itself created. */
class StackUndoLogTest {

    @TempDir
    Path tmp;

    @Test
    void undoRemovesOnlyWhatTheLogCreated() throws Exception {
        // This folder exists before the log sees it, so undo must leave it in place.
        File existing = Files.createDirectory(tmp.resolve("existing")).toFile();
        StackUndoLog log = new StackUndoLog();
        File created = log.prepareDirectory(new File(tmp.toFile(), "subgit"));
        log.prepareDirectory(existing);
        File authors = Files.writeString(created.toPath().resolve("authors.txt"), "a").toFile();
        // The file is pushed last, so it is undone first and the created folder is already empty
        // when its removal runs.
        log.push(new DeleteFileUndo(authors));

        log.undoAll();

        assertTrue(existing.isDirectory());
        assertFalse(created.exists());
        assertFalse(log.hasPending());
    }

    @Test
    void failingActionDoesNotStopTheRestAndKeepsItsMessage() throws Exception {
        StackUndoLog log = new StackUndoLog();
        File created = log.prepareDirectory(new File(tmp.toFile(), "created"));
        log.push(() -> {
            // This failure must not stop the created folder from being removed.
            throw TranslatorException.create("cannot undo");
        });

        // undoAll still runs the remaining actions, then throws with the failed action's message.
        TranslatorException e = assertThrows(TranslatorException.class, log::undoAll);

        assertTrue(e.getMessage().contains("cannot undo"), e.getMessage());
        assertFalse(created.exists());
        assertFalse(log.hasPending());
    }
}
