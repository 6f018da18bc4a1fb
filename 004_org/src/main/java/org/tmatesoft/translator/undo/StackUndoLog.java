package org.tmatesoft.translator.undo;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.util.AuthErrors;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * UndoLog implementation which stores all actions in a stack.
 *
 * <p>Recorded actions are executed in reverse order when {@link #undoAll()} method is called.
 *
 * <p>Allows recording basic file operations (files/directory creation, rename),
 * as well as custom {@link Undoable} actions.
 */
public class StackUndoLog implements UndoLog {

    private final Stack<Undoable> actions = new Stack<Undoable>();

    @Override
    public void push(@NotNull Undoable action) {
        actions.push(action);
    }

    /**
     * The log is drained even when actions fail. Each action is popped before it runs, so a
     * failing action is never retried, and the log is empty afterwards.
     */
    @Override
    public void undoAll() throws TranslatorException{
        List<Throwable> errors = new ArrayList<Throwable>();
        while (hasPending()) {
            Undoable action = actions.pop();
            try {
                action.undo();
            } catch (Throwable e) {
                errors.add(e);
            }
        }
        if (!errors.isEmpty()) {
            throw combineErrors(errors);
        }
    }

    @Override
    public boolean hasPending() {
        return !actions.isEmpty();
    }

    @Override
    public void prepareFile(@NotNull File file) throws TranslatorException {
        // An existing file at this path is an error. An existing directory is left alone and
        // nothing is recorded for it.
        if (file.isFile()) {
            throw AuthErrors.error("Directory '%s' is obstructed by a file with the same name", file);
        } else if (!file.isDirectory()) {
            FileUtil.ensureDirectoryExists(file);
            push(new DeleteFileUndo(file));
        }
    }

    @Override
    public File prepareDirectory(File dir) throws TranslatorException {
        try {
            // An undo action is pushed only when this call creates the path. Anything that already
            // existed is never deleted on undo.
            if (!dir.exists()) {
                FileUtil.ensureDirectoryExists(dir);
                push(new DeleteFileUndo(dir));
            }
        } catch (Exception e) {
            throw TranslatorException.wrapCause(e);
        }
        return dir;
    }

    /**
     * Moves the children of the {@code source} directory into the {@code target} directory,
     * skipping a child which has the same name as the target directory.
     *
     * <p>Does nothing if {@code source} is not a directory.
     *
     * <p>In order to be undoable, every move is recorded by {@link #push(Undoable) pushing}
     * a {@link RenameUndo} action to the {@link UndoLog} queue.
     *
     * @param source the directory whose children are moved
     * @param target the directory to move the children into
     * @throws TranslatorException if a rename fails
     */
    public void renameChildren(@NotNull File source, @NotNull File target) throws TranslatorException {
        // A source that is missing, or is a plain file, is treated as having no children.
        if (!source.isDirectory()) {
            return;
        }
        Log.assertTrue(target.isDirectory());

        String targetName = target.getName();
        for (File file : FileUtil.listSortedFiles(source)) {
            String sourceName = file.getName();
            // This skips the child whose name matches the target directory. When the target sits
            // inside the source, that child is the target itself and cannot be moved into itself.
            if (!targetName.equals(sourceName)) {
                File renamed = new File(target, sourceName);
                try {
                    SVNFileUtil.rename(file, renamed);
                } catch (SVNException e) {
                    throw TranslatorException.wrapCause(e);
                }
                // The undo is pushed only after the rename succeeds, and it moves the child back.
                // If a later rename throws, the moves already recorded are still reverted by
                // undoAll().
                push(new RenameUndo(renamed, file));
            }
        }
    }

    /**
     * A single error is wrapped directly so its own message is kept. Two or more errors are
     * combined into UndoErrors.
     */
    private static TranslatorException combineErrors(List<Throwable> errors) {
        if (errors.size() == 1) {
            return TranslatorException.wrapCause(errors.get(0));
        }
        return new UndoErrors(errors);
    }
}
