/*
 * An UndoLog that records nothing: push and undoAll do nothing and hasPending is always false.
 * prepareFile and prepareDirectory still create the directories they are given, but leave nothing
 * to roll back.
 */
package org.tmatesoft.translator.undo;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * A dummy UndoLog which doesn't record any actions.
 */
final class NoOpUndoLog implements UndoLog {

    @Override
    public void push(Undoable action) {
        // no-op
    }

    @Override
    public void undoAll() {
        // no-op
    }

    @Override
    public boolean hasPending() {
        return false;
    }

    @Override
    public void prepareFile(File file) throws TranslatorException {
        try {
            // Any exception from directory creation is wrapped in a TranslatorException.
            FileUtil.ensureDirectoryExists(file);
        } catch (Exception e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @Override
    public File prepareDirectory(File dir) throws TranslatorException {
        try {
            // Returns the same directory so callers can chain the call, as with the recording
            // implementation.
            FileUtil.ensureDirectoryExists(dir);
            return dir;
        } catch (Exception e) {
            throw TranslatorException.wrapCause(e);
        }
    }
}
