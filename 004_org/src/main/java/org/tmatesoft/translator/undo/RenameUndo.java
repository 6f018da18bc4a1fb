package org.tmatesoft.translator.undo;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * {@code Undoable} action which simply renames a file.
 */
public class RenameUndo implements Undoable {

    private final File source;
    private final File target;

    /**
     * Converts the {@link FileBackup} to the corresponding {@code RenameUndo}.
     * @param result the rename result
     * @return the {@code RenameUndo} for the given result
     */
    public static RenameUndo of(FileBackup result) {
        // Source and target are taken from the result unchanged. Callers that want to reverse a
        // rename must build the swapped pair themselves.
        return new RenameUndo(result.getBackup(), result.getOriginal());
    }

    /**
     * Creates an Undoable action which renames the file from one path to another.
     * @param source the old path
     * @param target the new path
     */
    public RenameUndo(File source, File target) {
        this.source = source;
        this.target = target;
    }

    /**
     * Moves source to target. To revert a move from A to B, construct this with B as source and A
     * as target.
     */
    @Override
    public void undo() throws TranslatorException {
        try {
            Log2.getInstance().log("Undo changes; rename %s to %s", source, target);
            SVNFileUtil.rename(source, target);
        } catch (SVNException e) {
            // A failed rename is wrapped so that StackUndoLog.undoAll() can collect it with the
            // other errors.
            throw TranslatorException.wrapCause(e);
        }
    }
}
