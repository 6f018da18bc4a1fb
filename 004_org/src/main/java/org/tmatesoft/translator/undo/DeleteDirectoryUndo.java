package org.tmatesoft.translator.undo;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;

import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * {@code Undoable} action which simply deletes a directory.
 */
public class DeleteDirectoryUndo implements Undoable {

    private final File directory;

    /**
     * Creates an Undoable action which deletes the given directory. Once the action is executed,
     * it tries to delete the directory using a {@link FileOperations#deleteDirectory(File) utility delete method}.
     * @param directory the directory to delete
     */
    public DeleteDirectoryUndo(File directory) {
        // The path is only stored here. Nothing is touched on disk until undo() runs.
        this.directory = directory;
    }

    @Override
    public void undo() throws TranslatorException {
        // The log line comes first, so the attempt is logged even when the delete then fails.
        try {
            Log2.getInstance().log("Undo changes; delete directory %s", directory);
            FileUtil.deleteRecursively(directory);
        } catch (RuntimeException e) {
            // A failed delete is wrapped so that StackUndoLog.undoAll() can collect it with the
            // other errors.
            throw TranslatorException.wrapCause(e);
        }
    }
}
