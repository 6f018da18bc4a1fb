/*
 * Exception that carries several undo failures at once; StackUndoLog.combineErrors builds it only
 * when two or more actions failed, and wraps a single failure instead.
 */
package org.tmatesoft.translator.undo;

import java.util.List;

import org.tmatesoft.translator.util.TranslatorException;

public class UndoErrors extends TranslatorException {

    private final List<Throwable> errors;

    public UndoErrors(List<Throwable> errors) {
        // No cause is set; the message lists each error's message on its own line, and a null
        // message appears as the text "null".
        super((Throwable) null, buildMessage(errors));
        this.errors = errors;
    }

    private static String buildMessage(List<Throwable> errors) {
        StringBuilder builder = new StringBuilder();
        builder.append("Multiple errors occurred:\n");
        for (Throwable error : errors) {
            builder.append(error.getMessage());
            builder.append("\n");
        }
        return builder.toString();
    }

    public List<Throwable> getErrors() {
        return errors;
    }
}
