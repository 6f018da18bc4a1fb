package org.tmatesoft.translator.util;

/**
 * Exception that carries only a message and its parameters, with no cause attached.
 */
public class MessageException extends TranslationException {
    
    public MessageException(String message, Object...params) {
        super(message, params);
    }
    
}
