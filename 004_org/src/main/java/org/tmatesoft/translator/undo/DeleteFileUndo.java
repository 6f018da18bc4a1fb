package org.tmatesoft.translator.undo;

import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;

import org.tmatesoft.translator.logging.Log2;

/**
 * {@code Undoable} action which simply deletes a file.
 */
public class DeleteFileUndo implements Undoable {

    private final File file;

    /**
     * Creates an Undoable action which deletes the given file. Once the action is executed,
     * it tries to delete the file using a {@link FileUtil#deleteRecursively(File) utility delete method}.
     * @param file the file to delete
     */
    public DeleteFileUndo(File file) {
        // The path is only stored here. Nothing is touched on disk until undo() runs.
        this.file = file;
    }

    @Override
    public void undo() {
        Log2.getInstance().log("Undo changes; delete %s", file);
        // Any failure to delete is not reported to the caller.
        FileUtil.deleteRecursively(file);
    }
}
