/*
 * Translation exception built from a message with parameters, with an optional wrapped cause
 * passed straight to the superclass.
 */
package org.tmatesoft.translator.util;

public class CauseException extends TranslationException {
    
    public CauseException(Throwable cause, String message, Object...params) {
        super(cause, message, params);
    }

    public CauseException(String message, Object...params) {
        super(message, params);
    }
    
}
