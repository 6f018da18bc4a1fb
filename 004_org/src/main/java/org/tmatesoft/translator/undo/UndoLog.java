package org.tmatesoft.translator.undo;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Records the steps of a multi-step operation, so that a failure can revert them with
 * {@link #undoAll()}.
 */
public interface UndoLog {

    /**
     * Records one step for undoAll to revert later.
     */
    void push(@NotNull Undoable action);

    /**
     * Reverts the recorded steps; it throws when reverting a step fails.
     */
    void undoAll() throws TranslatorException;

    /**
     * True while recorded steps remain to revert.
     */
    boolean hasPending();

    /**
     * Creates the directory that will hold the given file, recording it when it is new.
     */
    void prepareFile(@NotNull File file) throws TranslatorException;

    /**
     * Creates the given directory, recording it when it is new, and returns it.
     */
    File prepareDirectory(File dir) throws TranslatorException;

    /**
     * The undo log that records nothing, used where no rollback is wanted.
     */
    UndoLog DEFAULT = new NoOpUndoLog();

    /**
     * Records one more step (the name the 006 installers use for push).
     */
    default void add(@NotNull Undoable action) {
        // Same as push, so both names record into the same log.
        push(action);
    }

    /**
     * Creates the directory when missing, recording it so undo deletes it (the name 006
     * sync.LinkConfig uses; 002 twin Rollback.addPath).
     */
    default void addPath(@NotNull File dir) throws TranslatorException {
        // Delegates to prepareDirectory, so undo deletes the directory only when it was created
        // here; the returned directory is dropped.
        prepareDirectory(dir);
    }

    /**
     * Records a file about to be written, so undo deletes it, also when it is written only in part.
     */
    default void addNewFile(@NotNull File file) {
        // Recorded before the write starts, so a write that fails midway is still removed by undo.
        push(new DeleteFileUndo(file));
    }
}
