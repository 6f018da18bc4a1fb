package org.tmatesoft.translator.util;

/**
 * Thrown when the user cancels a running operation (for example with Ctrl-C). It is logged but
 * not reported as a failure.
 */
public class CancelledException extends TranslatorException {

    /**
     * A fixed serialVersionUID keeps serialized instances compatible while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public CancelledException(String message, Object... params) {
        super(message, params);
    }

    /**
     * The cause, message and params go unchanged to TranslatorException.
     */
    public CancelledException(Throwable cause, String message, Object... params) {
        super(cause, message, params);
    }
}
