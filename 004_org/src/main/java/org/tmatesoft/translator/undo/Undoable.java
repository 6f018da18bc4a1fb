package org.tmatesoft.translator.undo;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * One recorded step that an {@link UndoLog} reverts.
 */
public interface Undoable {

    /**
     * Reverts this one step; it throws when the step cannot be reverted.
     */
    void undo() throws TranslatorException;
}
