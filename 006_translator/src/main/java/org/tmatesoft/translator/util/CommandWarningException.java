package org.tmatesoft.translator.util;

/**
 * A warning that stops the current command: its message is printed to the user as is, without
 * the "unexpected error" report.
 */
public class CommandWarningException extends TranslatorException {

    /**
     * A fixed serialVersionUID keeps serialized instances compatible while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public CommandWarningException(String message, Object... params) {
        super(message, params);
    }

    /**
     * The cause form keeps the underlying exception attached. Message and params go unchanged to
     * TranslatorException.
     */
    public CommandWarningException(Throwable cause, String message, Object... params) {
        super(cause, message, params);
    }
}
